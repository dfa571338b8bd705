/*
 * Shows nearby users as a stack of swipeable cards, fetched from the server one page at a time.
 * getDataForRequest posts a page request, and the reply comes back to the main-thread handler,
 * which parses it into itemBeans through initItemData. The card adapter reads that same list, and
 * the fling listener removes its head as each card leaves. Left swipes collect user ids in
 * fansIdList and right swipes collect them in recordList. When the deck runs empty, or on back,
 * the record ids are sent to the server and every liked id gets a chat message on a background
 * thread. Loading animations fill the gap between pages.
 */
package cn.ralrinex;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralrinex.adapter.ItemAdapter;
import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.io.rong.RongController;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BDLocationUtil;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.view.RoundImageView;
import cn.jpush.android.api.JPushInterface;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.message.TextMessage;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NearlyPageActivity extends BaseActivity implements View.OnClickListener{

	private ImageView leftBtn,rightBtn,settingBtn,informationBtn;
	private RoundImageView search,head;
	private TextView title,back,loadingText;
	private View loadingView,buttonView;
	private SwipeFlingAdapterView flingContainer;
	private ImageView right_img;
	
	private ItemAdapter itemAdapter;
	/**
	 * True until the first page creates the adapter; while true, showLoadingAnimation also fetches
	 * the user's own head image.
	 */
	private boolean isFirst;
	
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	///////////////////////////////////////
	//http
	private Handler handler;
	private ArrayList<BasicNameValuePair> param;
	/**
	 * Each card is a SparseArray with these slots: 0 role, 1 age, 2 headCount, 3 the first head
	 * image, 6 "boy" or "girl", 7 user id, 8 the raw JSON object. The adapter shares this list, so
	 * index 0 is the top card.
	 */
	private ArrayList<SparseArray<String>> itemBeans;
	/**
	 * Ids from left swipes; addAttentionRequest empties it when it sends.
	 */
	private ArrayList<String> fansIdList;
	private ArrayList<BasicNameValuePair> recordParam;
	/**
	 * Ids from right swipes; it is cleared only after the server answers 200 to the record
	 * request.
	 */
	private ArrayList<String> recordList;
	/**
	 * lpage is the 1-based page last requested, and totalpage comes from each page reply; another
	 * page is fetched only while lpage < totalpage.
	 */
	private int lpage=1;
	private int totalpage=1;
	/**
	 * The handler copies each reply's arg1 into requestCode and requestRecordCode, so the tag
	 * given to GetDataTask (0 for pages, 1 for records) picks the branch that runs.
	 */
	private int requestCode=0;
	private int requestfansCode=0;
	private int requestRecordCode=0;
	//////////////////////////////
	//sharedPreference
	private int sex;
	//////////////////////////////////////
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearly_page);
		initView();
		initHandler();
		initData();
	}
	@SuppressLint("CutPasteId") @Override
	protected void initView() {
		title=(TextView)findViewById(R.id.title);
		back=(TextView)findViewById(R.id.back);
		leftBtn=(ImageView)findViewById(R.id.left_button);
		rightBtn=(ImageView)findViewById(R.id.right_button);
		settingBtn=(ImageView)findViewById(R.id.right_image);
		loadingView=findViewById(R.id.loading);
		buttonView=findViewById(R.id.button);
		search=(RoundImageView)findViewById(R.id.scanning);
		head=(RoundImageView)findViewById(R.id.headimg);
		loadingText=(TextView)findViewById(R.id.loading_text);
		informationBtn=(ImageView)findViewById(R.id.info_button);
		
		
		flingContainer = (SwipeFlingAdapterView) findViewById(R.id.frame);
		
		right_img=(ImageView)findViewById(R.id.right_image);
		
	}
	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
	}
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}
	
	@Override
	protected void initData() {
		title.setText("附近的人");
		options=Options.getListOptions();
		param=new ArrayList<BasicNameValuePair>();
		recordParam=new ArrayList<BasicNameValuePair>();
		recordList=new ArrayList<String>();
		fansIdList=new ArrayList<String>();
		
		back.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		settingBtn.setOnClickListener(this);
		informationBtn.setOnClickListener(this);
		
		right_img.setVisibility(View.GONE);
		
		flingContainer.setVisibility(View.GONE);
		buttonView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		
		isFirst=true;
		
		itemBeans = new ArrayList<SparseArray<String>>();
		
		flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
			@Override
			public void removeFirstObjectInAdapter() {
				try {
					// With an empty list the IndexOutOfBoundsException is swallowed, so an extra
					// callback does nothing.
					itemBeans.remove(0);
					itemAdapter.notifyDataSetChanged();
				} catch (IndexOutOfBoundsException e) {}
			}
			@Override
			public void onLeftCardExit(Object dataObject) {
				SparseArray<String> infoArray=(SparseArray<String>) dataObject;
				fansIdList.add(infoArray.get(7));
			}
			@Override
			public void onRightCardExit(Object dataObject) {
				SparseArray<String> infoArray=(SparseArray<String>) dataObject;
				recordList.add(infoArray.get(7));
			}
			@Override
			public void onAdapterAboutToEmpty(int itemsInAdapter) {
				// Runs only once the last card has gone. For example, with lpage 2 and totalpage 3
				// it fetches page 3; with lpage 3 it shows the no-more text instead. The pending
				// ids are flushed in both cases.
				if (itemsInAdapter == 0) {
					flingContainer.setVisibility(View.GONE);
					buttonView.setVisibility(View.GONE);
					showLoadingAnimation();
					if (lpage<totalpage) {
						lpage+=1;
						//加载下一页
						getDataForRequest();
						addSeeRecordRequest(recordList);
						addAttentionRequest(fansIdList);
					}else {
						loadingText.setText("附近没有更多的人了！");
						addSeeRecordRequest(recordList);
						addAttentionRequest(fansIdList);
					}
				}
			}
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onScroll(float scrollProgressPercent) {
				// Negative progress (dragging toward the left) fades in the right indicator, and
				// positive progress fades in the left one. For example, -0.4 gives the right
				// indicator alpha 0.4 and the left indicator 0; a null selected view is caught.
				View view = flingContainer.getSelectedView();
				try {
					//setAlpha needs API 11
					if (view.findViewById(R.id.item_swipe_right_indicator)!=null) {
						view.findViewById(R.id.item_swipe_right_indicator)
						.setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent : 0);
					}
					if (view.findViewById(R.id.item_swipe_left_indicator)!=null) {
						view.findViewById(R.id.item_swipe_left_indicator)
						.setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent : 0);
					}
				} catch (NullPointerException e) {}
			}
		});

		//监听滑动布局的点击事件
		flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
			@Override
			public void onItemClicked(int itemPosition, Object dataObject) {
				SparseArray<String> dataArray=(SparseArray<String>)dataObject;
				Bundle bundle=new Bundle();
				// The profile screen gets the id from slot 7 and the raw JSON from slot 8.
				bundle.putString("id", dataArray.get(7));
				bundle.putInt("result", 0);
				bundle.putString("jsons", dataArray.get(8));
				CallBackAction.callActivity(NearlyPageActivity.this, PersonalInformation.class, bundle);
			}
		});
		///////////////////////////////////////////////////////////////////////
		isFirst=true;
		lpage=1;
		// The loading view is shown before the request so it covers the empty deck until the first
		// page arrives.
		showLoadingAnimation();
		getDataForRequest();
		
	}
	
	private void initHandler(){
		// Bound to the main looper so network replies can touch views. what 200 carries a reply
		// body, 404 means the request failed, and 50 is posted by the like thread and ignored.
		handler = new Handler(getMainLooper()){
			@Override
			public void handleMessage(Message msg){
				try {
					switch(msg.what){
						case 200:
							requestCode=msg.arg1;
							requestRecordCode=msg.arg1;
							String result=(String)msg.obj;
							JSONObject Info=new JSONObject(result);
							switch (requestCode) {
							case 0:
								// Code 200 fills the deck, 204 means nobody nearby, and any other
								// code is shown in a toast. Afterwards requestCode is set to 1
								// either way.
								if (Info.getInt("code")==200) {
									totalpage=StringHelper.getTotalPage(result);
									//获取data窗体循环构建Item
									JSONArray dataArray=Info.getJSONArray("jsons");
									initItemData(dataArray);
								}else if (Info.getInt("code")==204) {
									flingContainer.setVisibility(View.GONE);
									buttonView.setVisibility(View.GONE);
									showLoadingAnimation();
									loadingText.setText("附近没有更多的人了！");
								}
								else showToast("网络繁忙！ 错误代码："+Info.getInt("code"));
								requestCode=1;
								break;
							}
							
							if (requestfansCode==1) {
								if (Info.getInt("code")!=200) showToast("网络繁忙！ 错误代码："+Info.getInt("code"));
								else {
									fansIdList.clear();
								}
								requestfansCode=0;
							}
							// A failed record reply leaves recordList intact, so those ids are
							// sent again at the next flush.
							if (requestRecordCode==1) {
								if (Info.getInt("code")!=200) showToast("网络繁忙！ 错误代码："+Info.getInt("code"));
								else {
									recordList.clear();
								}
								requestRecordCode=0;
							}
							break;
						case 404:showToast("网络繁忙！");
							break;
						case 50:
							break;
					}
				} catch (JSONException e) {
					// After a parse error the loading view stays up, because only initItemData
					// hides it.
					LogHelper.e("dynamic", "Jsonarray--Error----"+e.getMessage());
					e.printStackTrace();
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * 构建Item数据
	 * @param dataArray
	 */
	private void initItemData(JSONArray dataArray){
		try {
			int len=dataArray.length();
			for (int i = 0; i < len; i++) {
				SparseArray<String> itemBean=new SparseArray<String>();
				JSONObject infoObject=dataArray.getJSONObject(i);
				// Each object needs role, age, headCount, a non-empty head array, a boolean sex
				// and an id. A missing key throws and ends the loop, but the cards already added
				// stay.
				itemBean.put(0, infoObject.getString("role"));
				itemBean.put(1, infoObject.getString("age"));
				itemBean.put(2, infoObject.get("headCount").toString());
				itemBean.put(3, infoObject.getJSONArray("head").getString(0));
				if (infoObject.getBoolean("sex")) itemBean.put(6, "boy");
				else itemBean.put(6,"girl");
				itemBean.put(7,infoObject.get("id").toString());
				itemBean.put(8, infoObject.toString());
				itemBeans.add(itemBean);
			}
		} catch (JSONException e) {
			LogHelper.e("nearly", "initItemData-----json------"+e.getMessage());
			e.printStackTrace();
		}
		// Later pages are appended to the same list the adapter already holds, so notifying it is
		// enough.
		if (isFirst) {
			itemAdapter = new ItemAdapter(this, itemBeans, true);
			flingContainer.setAdapter(itemAdapter);
			isFirst=false;
		}else {
			itemAdapter.notifyDataSetChanged();
		}
		// The deck is shown even when no card could be parsed.
		hideLoadingAnimation();
		flingContainer.setVisibility(View.VISIBLE);
		buttonView.setVisibility(View.VISIBLE);
	}
	
	
	
	private void addAttentionRequest(final ArrayList<String> pid){
		if (pid.size()>0) {
			//交给线程的是一份拷贝，发送中新喜欢的人留在列表里等下一次
			final ArrayList<String> ids=new ArrayList<String>(pid);
			pid.clear();
			new Thread(){
				@Override
				public void run() {
					// One message object is reused for every id. A 200 ms pause comes before each
					// send, so 5 ids take about a second. If the sleep is interrupted, only that
					// id's send is skipped.
					TextMessage textMessage=TextMessage.obtain("Hi,我在附近的人看到了你，喜欢你!");
					int len=ids.size();
					for(int i=0;i<len;i++){
						try {
							Thread.sleep(200);
							RongController.sendMessage(textMessage, ids.get(i));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
					handler.obtainMessage(50).sendToTarget();
					
				}
			}.start();
		}
	}
	private void addSeeRecordRequest(ArrayList<String> pid){
		// recordParam is reused between calls, so it is rebuilt from scratch each time.
		if (!recordParam.isEmpty()) recordParam.clear();
		
		if (pid.size()>0) {
			JSONArray jsonArray=new JSONArray();
			for (int i = 0; i < pid.size(); i++) {
				// Ids must parse as int, because NumberFormatException is not caught here. For
				// example, ids "12" and "40" become the json value [12,40].
				jsonArray.put(Integer.parseInt(pid.get(i)));
			}
			recordParam.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
			recordParam.add(new BasicNameValuePair("json", jsonArray.toString()));
			
			GetDataTask requestTask=new GetDataTask("https://www.ralrinex.example:8080/JIERIYUE/inHideNums",handler,1);
			requestTask.setParams(recordParam, true);
			if (NetworkUitl.is_Network_Available(this)) {
				requestTask.execute();
				// Only set when the request actually goes out; when offline, recordList keeps its
				// ids.
				requestRecordCode=1;
			}else {
				showToast("未能连接到服务器，请检查网络");
			}
			
		}
	}
	
	//////////////////////////////////////////////////////////////////////////
	/**
	 * 通知服务器获取数据
	 */
	private void getDataForRequest(){
		if (!param.isEmpty()) {
			param.clear();
		}
		sex=getSharedPerefrenceInt("setting_sex");
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("page", lpage+""));
		param.add(new BasicNameValuePair("locationX", getSharedPerefrenceString("location_X")));
		param.add(new BasicNameValuePair("locationY", getSharedPerefrenceString("location_Y")));
		// setting_sex 1 filters for sex=true and 2 for sex=false. Any other value sends no sex
		// filter.
		switch (sex) {
		case 1: param.add(new BasicNameValuePair("sex", "true"));
			break;
		case 2: param.add(new BasicNameValuePair("sex", "false"));
			break;
		}
		
		
		  GetDataTask requestTask=new GetDataTask("https://www.ralrinex.example:8080/JIERIYUE/getNearPeople",
		  handler,0); requestTask.setParams(param,true); if
		  (NetworkUitl.is_Network_Available(this)) { requestTask.execute();
		  // Tag 0 marks this as a page request for the handler.
		  requestCode=0; }else showToast("未能连接到服务器，请检查网络");
		 
	}
	
	
	/**
	 * 显示加载Item Loading动画的效果
	 */
	private void showLoadingAnimation(){
		loadingView.setVisibility(View.VISIBLE);
		// The loading view grows from 20% to full size over one second, while the deck and buttons
		// shrink away over 100 ms below.
		ScaleAnimation scaleAnimation=new ScaleAnimation(0.2f,1.0f,0.2f,1.0f,
				Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnimation.setDuration(1000);
		loadingView.startAnimation(scaleAnimation);
		
		String headurl=SharedPreferencesHelper.getString(this, 0, "head");
		Animation animation=AnimationUtils.loadAnimation(this, R.anim.rate_always);
		LinearInterpolator lt=new LinearInterpolator();
		animation.setInterpolator(lt);
		search.startAnimation(animation);
		
		Animation animation_scale=AnimationUtils.loadAnimation(this, R.anim.scale_always);
		animation_scale.setInterpolator(lt);
		head.startAnimation(animation_scale);
		
		ScaleAnimation scaleAnimationView=new ScaleAnimation(1.0f,0.0f,1.0f,0.0f,
				Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnimationView.setDuration(100);
		flingContainer.startAnimation(scaleAnimationView);
		buttonView.startAnimation(scaleAnimationView);
		
		// The own head image is fetched only before the first page arrives; a failed load leaves
		// the current image in place.
		if (isFirst) {
			imageLoader.loadImage("https://www.ralrinex.example:8080/publicfile/picture/head/"+headurl, 
					new ImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {}
						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							head.setImageBitmap(loadedImage);
						}
						@Override
						public void onLoadingCancelled(String imageUri, View view) {}
					});
		}
		
	}
	/**
	 * 隐藏Item Loading动画的效果
	 */
	private void hideLoadingAnimation(){
		ScaleAnimation scaleAnimation=new ScaleAnimation(1.0f,0.0f,1.0f,0.0f,
				Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnimation.setDuration(500);
		loadingView.startAnimation(scaleAnimation);
		// The view is set to GONE only when the shrink ends, so it stays visible while it animates
		// out.
		scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {loadingView.setVisibility(View.GONE);}
		});
		
		head.clearAnimation();
		search.clearAnimation();
		
		// The deck and buttons grow back from 10% over 800 ms, mirroring the shrink in
		// showLoadingAnimation.
		ScaleAnimation scaleAnimationView=new ScaleAnimation(0.1f,1.0f,0.1f,1.0f,
				Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
		scaleAnimationView.setDuration(800);
		flingContainer.startAnimation(scaleAnimationView);
		buttonView.startAnimation(scaleAnimationView);
		
	}
	@Override
	public void onStart() {
		// Started in onStart and stopped in onStop with the same handler, so the location client
		// runs only while the screen is visible.
		BDLocationUtil.startLocationClientInstance(handler);
		super.onStart();
	}
	@Override
	public void onStop() {
		BDLocationUtil.stopLocationClientInstance(handler);
		super.onStop();
	}
	@Override
	public void onBackPressed() {
		// Swipes still pending are sent before the activity finishes.
		addSeeRecordRequest(recordList);
		addAttentionRequest(fansIdList);
		finish();
		super.onBackPressed();	
	}
	
	
	//////////////////////////////////////////////////////////////////
	public void right() {
		/**
		 * Trigger the right event manually.
		 */
		flingContainer.getTopCardListener().selectRight();
	}

	/**
	 * Both buttons swipe the top card through the same path as a finger, so onLeftCardExit and
	 * onRightCardExit still record the id.
	 */
	public void left() {
		flingContainer.getTopCardListener().selectLeft();
	}
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.back:onBackPressed();
			break;
		case R.id.info_button:
			// Index 0 is the top card, so this opens the same profile that tapping the visible
			// card would.
			SparseArray<String> info=itemBeans.get(0);
			Bundle bundle=new Bundle();
			bundle.putString("id", info.get(7));
			bundle.putInt("result", 0);
			bundle.putString("jsons", info.get(8));
			CallBackAction.callActivity(NearlyPageActivity.this, PersonalInformation.class, bundle);
			
			break;
		case R.id.right_button:right();
			break;
		case R.id.left_button:left();
			break;
		}
	}
}
