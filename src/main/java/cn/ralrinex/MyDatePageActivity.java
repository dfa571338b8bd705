/*
 * Shows people for one festival category as a deck of swipe cards, loaded page by page from the
 * server, and lets the user invite them. onCreate builds the views, then the main-thread Handler,
 * then the data. Network replies reach the Handler, which turns each page into card maps or
 * applies a saved edit. A left swipe queues the person's id for an invitation message, and opens a
 * match dialog when that card's status flag is set. Queued ids are sent in one background batch
 * when the deck runs out or the user backs out. A collapsible panel edits the user's own theme
 * text and pay mode, and saves it to the server and then to the local table.
 */
package cn.ralrinex;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrinex.adapter.ItemAdapter;
import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.dao.YuejieDao;
import cn.ralrinex.io.rong.RongController;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BDLocationUtil;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.ShareTools;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.view.RoundImageView;
import cn.jpush.android.api.JPushInterface;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import io.rong.message.TextMessage;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyDatePageActivity extends BaseActivity implements OnClickListener {

	private TextView back, title, saveBtn, resetBtn;

	private ImageView informationBtn, leftBtn, rightBtn, right_img;

	private LinearLayout updateMydate, continueSearch, privateChat, share;

	// 加载动画
	private View loadingView, buttonView;

	private TextView loadingText;

	private SwipeFlingAdapterView flingContainer;

	/**
	 * Set to 1 only when the right_image toggle starts a collapse, so the shared animation
	 * listener knows to hide the panel at the end.
	 */
	private int goneFlag = 0;

	// handler处理过程

	private Handler handler;

	/**
	 * Each card is a SparseArray keyed by slot: 0 role, 1 age, 2 headCount, 3 first head image
	 * file, 4 title, 5 payStatus, 6 "boy"/"girl", 7 id, 8 "1"/"0" status, 9 name, 10 the whole
	 * JSON object. The swipe view always treats index 0 as the top card.
	 */
	private ArrayList<SparseArray<String>> itemBeans;

	private ItemAdapter itemAdapter;

	private RoundImageView search, head, headimage;

	private TextView yuejieNickname, yid, yrid;

	private Dialog dialog;

	/**
	 * lpage is the page last requested, and totalpage is the count parsed from the latest page-0
	 * reply; together they decide whether an empty deck fetches more.
	 */
	private int lpage = 1;

	private int classid = 1;

	private int totalpage = 1;

	private int requestCode = 0;

	private int requestfansCode = 0;

	// 被点击的对象

	private SparseArray<String> oneitemBean;

	protected ImageLoader imageLoader = ImageLoader.getInstance();

	protected DisplayImageOptions options;

	/**
	 * One list reused by both requests; each builder clears it before adding its own pairs.
	 */
	private ArrayList<BasicNameValuePair> param;

	// 性别

	private int sex;

	/**
	 * True until the first page is shown. While true, showLoadingAnimation also loads the user's
	 * own head image and initItemData installs a fresh adapter.
	 */
	private boolean isFirst;

	// AA支付状态
	private String payStatus = "1";

	private EditText themeText;

	private TextView myPay, qiuPay, aaPay;

	private YuejieDao ydb;

	/**
	 * Ids of people swiped left that have not been sent an invitation message yet.
	 */
	private ArrayList<String> likeIdList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mydate_page);
		Bundle bundle = getIntent().getExtras();
		// Every query and local row uses this category id, so it must be read before initData.
		classid = bundle.getInt("classid");
		// Views must be found before initData touches them. The Handler must exist before
		// getDataForRequest passes it to the task.
		initView();
		initHandler();
		initData();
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
	protected void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		saveBtn = (TextView) findViewById(R.id.save);
		resetBtn = (TextView) findViewById(R.id.reset);
		rightBtn = (ImageView) findViewById(R.id.right_button);
		leftBtn = (ImageView) findViewById(R.id.left_button);
		right_img = (ImageView) findViewById(R.id.right_image);
		updateMydate = (LinearLayout) findViewById(R.id.update_mydate);
		flingContainer = (SwipeFlingAdapterView) findViewById(R.id.frame);
		informationBtn = (ImageView) findViewById(R.id.info_button);
		loadingView = findViewById(R.id.loading);
		buttonView = findViewById(R.id.button_view);
		themeText = (EditText) findViewById(R.id.content);
		myPay = (TextView) findViewById(R.id.mypay_text);
		qiuPay = (TextView) findViewById(R.id.qiupay_text);
		aaPay = (TextView) findViewById(R.id.aapay_text);
		search = (RoundImageView) findViewById(R.id.scanning);
		head = (RoundImageView) findViewById(R.id.headimg);
		loadingText = (TextView) findViewById(R.id.loading_text);
		yid = (TextView) findViewById(R.id.idtext);
	}

	@Override
	protected void initData() {
		title.setText("我要约节");
		loadingText.setText("正在寻找约节的人...");
		// Built this early because onLeftCardExit writes to the dialog's yrid, nickname and head
		// views.
		dialog = createMydateDialog(this, this);
		options = Options.getListOptions();
		param = new ArrayList<BasicNameValuePair>();
		likeIdList = new ArrayList<String>();
		ydb = new YuejieDao(this);

		leftBtn.setImageResource(R.drawable.invite_big);

		back.setOnClickListener(this);
		right_img.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
		resetBtn.setOnClickListener(this);
		rightBtn.setOnClickListener(this);
		leftBtn.setOnClickListener(this);
		informationBtn.setOnClickListener(this);
		right_img.setOnClickListener(this);
		myPay.setOnClickListener(this);
		qiuPay.setOnClickListener(this);
		aaPay.setOnClickListener(this);
		updateMydate.setOnClickListener(this);

		flingContainer.setVisibility(View.GONE);
		buttonView.setVisibility(View.GONE);
		loadingView.setVisibility(View.GONE);
		isFirst = true;
		itemBeans = new ArrayList<SparseArray<String>>();
		oneitemBean = new SparseArray<String>();
		// This adapter is only a placeholder. initItemData replaces it once the first page
		// arrives.
		itemAdapter = new ItemAdapter(this, itemBeans, false);
		flingContainer.setAdapter(itemAdapter);
		flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
			@Override
			public void removeFirstObjectInAdapter() {
				// this is the simplest way to delete an object from the

				// Adapter(/AdapterView)
				try {

					// The fling view takes the top card from position 0, so removing index 0 keeps
					// the list in step with what is on screen.
					itemBeans.remove(0);

					itemAdapter.notifyDataSetChanged();
				} catch (IndexOutOfBoundsException indexOut) {// 数组越界处理异常
				}
			}

			@Override
			public void onLeftCardExit(Object dataObject) {
				SparseArray<String> infoArray = (SparseArray<String>) dataObject;
				// Slot 8 is "1" when the reply's status was true. Only those cards open the match
				// dialog; every left exit still queues the id below.
				if (infoArray.get(8).equals("1")) {

					yrid.setText(infoArray.get(7));

					yuejieNickname.setText("你与 " + infoArray.get(9) + " 已相互邀约");

					imageLoader.displayImage(
							"https://www.festival-server.example:8080/publicfile/picture/head/" + infoArray.get(3),
							headimage, options);

					oneitemBean = (SparseArray<String>) dataObject;

					dialog.show();

				}
				// Queued whether or not a match was shown, and sent later by addAttentionRequest.
				likeIdList.add(infoArray.get(7));
			}

			@Override
			public void onRightCardExit(Object dataObject) {
			}

			/**
			 * 判断ListView的适配器是否为空
			 */
			@Override
			public void onAdapterAboutToEmpty(int itemsInAdapter) {
				// The callback can fire before the deck is empty, so nothing happens until zero
				// cards remain.
				if (itemsInAdapter == 0) {
					flingContainer.setVisibility(View.GONE);
					buttonView.setVisibility(View.GONE);

					showLoadingAnimation();

					// Example: with lpage 1 and totalpage 3, this asks for page 2. At lpage 3 no
					// request is made and the empty-deck text stays. Either branch flushes the
					// queued invitations.
					if (lpage < totalpage) {
						lpage++;
						getDataForRequest();
						
						addAttentionRequest(likeIdList);
						
					} else {
						loadingText.setText("没有更多的人可约了！");
						addAttentionRequest(likeIdList);
					}
				}

			}

			/**
			 * 滑动所触发的动画
			 */
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public void onScroll(float scrollProgressPercent) {
				View view = flingContainer.getSelectedView();
				try {

					ImageView left_indicator = (ImageView) view
							.findViewById(R.id.item_swipe_right_indicator);
					left_indicator.setBackgroundResource(R.drawable.invite_big);
					// Example: progress -0.4 gives the item_swipe_right_indicator view, drawn with
					// the invite image, alpha 0.4 and the other view 0. Progress 0.3 reverses
					// them.
					left_indicator
							.setAlpha(scrollProgressPercent < 0 ? -scrollProgressPercent
									: 0);
					view.findViewById(R.id.item_swipe_left_indicator)
							.setAlpha(scrollProgressPercent > 0 ? scrollProgressPercent
									: 0);
				} catch (NullPointerException e) {
					showToast("亲！不要滑太快，手速快，好累的");
				}

			}
		});

		// Optionally add an OnItemClickListener
		flingContainer
				.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
					@Override
					public void onItemClicked(int itemPosition, Object dataObject) {
						SparseArray<String> dataArray = (SparseArray<String>) dataObject;
						Bundle bundle = new Bundle();
						bundle.putString("id", dataArray.get(7));
						// A card tap passes result 1, while the info button and dialog head pass
						// 0, so the profile screen can tell the entry points apart.
						bundle.putInt("result", 1);
						bundle.putString("jsons", dataArray.get(10));
						CallBackAction.callActivity(MyDatePageActivity.this,
								PersonalInformation.class, bundle);
					}
				});

		initContentDialog();

		isFirst = true;
		lpage = 1;
		showLoadingAnimation();
		getDataForRequest();
	}

	@Override
	public void onBackPressed() {
		
		// Invitations still queued are sent before the screen closes.
		if(likeIdList.size() > 0 ){
			addAttentionRequest(likeIdList);
		}
		
		super.onBackPressed();
		
		finish();
	}

	public void right() {
		// The button versions of a swipe. left() is the invite direction, so it goes through
		// onLeftCardExit like a drag.
		flingContainer.getTopCardListener().selectRight();
	}

	public void left() {
		flingContainer.getTopCardListener().selectLeft();
	}

	private void initHandler() {
		// Bound to the main looper, so replies posted from the request tasks and the send thread
		// can touch views directly.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {

					switch (msg.what) {

					case 404:

						showToast("网络繁忙！");

						break;

					case 200:

						// arg1 tells which request this reply is for: 0 is the people list and 1
						// is the profile update.
						requestCode = msg.arg1;

						String result = (String) msg.obj;

						JSONObject Info = new JSONObject(result);

						switch (requestCode) {
						case 0:

							if (Info.getInt("code") == HttpURLConnection.HTTP_OK) {

								// totalpage is refreshed on every page, so a changing count on the
								// server moves the stop point.
								totalpage = StringHelper.getTotalPage(result);

								JSONArray dataArray = Info
										.getJSONArray("jsons");
								initItemData(dataArray);
							} else if (Info.getInt("code") == HttpURLConnection.HTTP_NO_CONTENT) {
								flingContainer.setVisibility(View.GONE);
								buttonView.setVisibility(View.GONE);

								showLoadingAnimation();
								loadingText.setText("没有更多的人可约了！");
							} else {
								showToast("网络繁忙！ 错误代码："
										+ Info.getInt("code"));
							}

							// Reset to 1 after a page reply; getDataForRequest sets it back to 0
							// on its next send.
							requestCode = 1;
							break;

						case 1:

							if (Info.getInt("code") == HttpURLConnection.HTTP_OK) {
								// Only after the server accepts the edit is it copied into the
								// local table. The form is then reloaded from that table so it
								// shows what was stored.
								updateYuejieContent(themeText.getText()
										.toString(), classid,
										Integer.parseInt(payStatus), Integer
												.parseInt(yid.getText()
														.toString()));

								initContentDialog();
							} else {
								showToast("网络繁忙！");
								// On failure the form is reloaded from the local table, which
								// drops the unsaved edits.
								initContentDialog();
							}

							break;
						}

						if (requestfansCode == 1) {
							if (Info.getInt("code") == HttpURLConnection.HTTP_OK) {
								likeIdList.clear();
							} else {
								showToast("网络繁忙！ 错误代码："
										+ Info.getInt("code"));
							}
							requestfansCode = 0;
						}

						break;

					// 邀约消息发送完毕

					case 50:

						break; 

					}

				} catch (JSONException e) {
					// A malformed reply is only logged; the loading or card state stays as it was.
					LogHelper.e("dynamic", "Jsonarray--Error----"
							+ e.getMessage());
					e.printStackTrace();
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * 初始化卡片数据
	 * 
	 * @param jsonArray
	 */
	private void initItemData(JSONArray jsonArray) {
		try {
			int len = jsonArray.length();
			// A JSONException from any field ends the loop there. Cards built before it stay in
			// the list and are still shown below.
			for (int i = 0; i < len; i++) {

				SparseArray<String> itemBean = new SparseArray<String>();
				JSONObject infoObject = jsonArray.getJSONObject(i);
				itemBean.put(0, infoObject.getString("role"));
				itemBean.put(1, infoObject.getString("age"));
				itemBean.put(2, infoObject.get("headCount").toString());
				itemBean.put(4, infoObject.getString("title"));
				itemBean.put(5, infoObject.getString("payStatus"));
				// Only the first entry of the head array is kept, as the image file name.
				itemBean.put(3, infoObject.getJSONArray("head").getString(0));
				itemBean.put(9, infoObject.getString("name"));
				itemBean.put(10, infoObject.toString());

				if (infoObject.getBoolean("sex") == true) {
					itemBean.put(6, "boy");
				} else {
					itemBean.put(6, "girl");
				}

				if (infoObject.getBoolean("status") == true) {
					itemBean.put(8, "1");
				} else {
					itemBean.put(8, "0");
				}

				// Put last, after the branches, so a failure on an earlier field leaves no
				// partly-keyed card in the list.
				itemBean.put(7, infoObject.get("id").toString());

				itemBeans.add(itemBean);
			}
		} catch (JSONException e) {
			LogHelper.e("nearly", "initItemData-----json------" + e.getMessage());

			e.printStackTrace();
		}
		
		// The first page replaces the placeholder adapter; later pages append to the same list and
		// only notify.
		if (isFirst) {
			itemAdapter = new ItemAdapter(this, itemBeans, false);
			flingContainer.setAdapter(itemAdapter);
			isFirst = false;
		} else {
			itemAdapter.notifyDataSetChanged();
		}

		// Runs after every page, even one that stopped early on bad JSON, so the deck reappears.
		hideLoadingAnimation();

		flingContainer.setVisibility(View.VISIBLE);
		buttonView.setVisibility(View.VISIBLE);

	}

	private void addAttentionRequest( final ArrayList<String> pid ){

		// An empty queue starts no thread and posts no message.
		if(pid.size() > 0){
			// 交给线程的是一份拷贝，发送中新邀约的人留在列表里等下一次
			final ArrayList<String> ids = new ArrayList<String>(pid);
			pid.clear();
			new Thread(){
				@Override
				public void run() {
					
					TextMessage textMessage = TextMessage.obtain("我在约节邀约了你！");
					int len = ids.size();
					
					for (int i = 0; i < len; i++) {
						try {
							// Waits 200 ms before each send, so five ids take about one second. An
							// interrupt skips the wait but still sends that message.
							Thread.sleep(200L);
							RongController.sendMessage(textMessage, ids.get(i));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					
				    // Posted with what 50 once every id has been tried; the handler ignores it.
				    handler.obtainMessage(50).sendToTarget();
				}
			}.start();
		}
		
		
	}
	/**
	 * 获取接口请求参数
	 */
	private void getDataForRequest() {
		if (!param.isEmpty()) {
			param.clear();
		}

		sex = getSharedPerefrenceInt("setting_sex");

		param.add(new BasicNameValuePair("ssId",
				getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("id", classid + ""));
		param.add(new BasicNameValuePair("page", lpage + ""));
		param.add(new BasicNameValuePair("locationX",
				getSharedPerefrenceString("location_X")));
		param.add(new BasicNameValuePair("locationY",
				getSharedPerefrenceString("location_Y")));

		// Setting 1 asks for sex "true" and 2 for "false". Any other value adds no sex pair.
		switch (sex) {
		case 1:
			param.add(new BasicNameValuePair("sex", "true"));
			break;
		case 2:
			param.add(new BasicNameValuePair("sex", "false"));
			break;

		}

		// The last argument 0 lines up with case 0 of the handler's inner switch.
		GetDataTask requestTask = new GetDataTask("https://www.festival-server.example:8080/JIERIYUE/getKnockDoorPeople", handler, 0);
		requestTask.setParams(param, true);
		// Without a network the task never runs, so the searching view stays up with only a toast.
		if (NetworkUitl.is_Network_Available(MyDatePageActivity.this)) {

			requestTask.execute();
			requestCode = 0;
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	private void updateContentRequest() {
		if (!param.isEmpty()) {
			param.clear();
		}

		param.add(new BasicNameValuePair("ssId",
				getSharedPerefrenceString("ssId")));
		// aid is whatever initContentDialog last put in the hidden id text, taken from column 1 of
		// the local row.
		param.add(new BasicNameValuePair("aid", yid.getText().toString()));
		param.add(new BasicNameValuePair("classid", classid + ""));
		param.add(new BasicNameValuePair("payStatus", payStatus));
		param.add(new BasicNameValuePair("title", themeText.getText()
				.toString().trim()));

		// Tagged 1 so the reply takes the save branch of the handler.
		GetDataTask requestTask = new GetDataTask("https://www.festival-server.example:8080/JIERIYUE/updateAppointment", handler, 1);
		requestTask.setParams(param, true);
		if (NetworkUitl.is_Network_Available(MyDatePageActivity.this)) {

			requestTask.execute();
			requestCode = 1;
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	private void showLoadingAnimation() {
		loadingView.setVisibility(View.VISIBLE);
		// Grows the searching view from 20% to full size around its center over one second.
		ScaleAnimation scaleAnimation = new ScaleAnimation(0.2f, 1f, 0.2f, 1f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(1000);
		loadingView.startAnimation(scaleAnimation);

		String headurl = getSharedPerefrenceString("head");

		Animation animation = AnimationUtils.loadAnimation(this,
				R.anim.rate_always);
		LinearInterpolator lt = new LinearInterpolator();
		animation.setInterpolator(lt);
		search.startAnimation(animation);
		Animation animation2 = AnimationUtils.loadAnimation(this,
				R.anim.scale_always);
		animation2.setInterpolator(lt);
		head.startAnimation(animation2);

		// Shrinks the cards and buttons over 100 ms. Callers set them GONE themselves.
		ScaleAnimation scaleAnimationView = new ScaleAnimation(1f, 0f, 1f, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimationView.setDuration(100);
		flingContainer.startAnimation(scaleAnimationView);
		buttonView.startAnimation(scaleAnimationView);

		// The user's own head image is only fetched before the first page arrives; later searches
		// reuse the bitmap already set.
		if (isFirst) {
			imageLoader.loadImage("https://www.festival-server.example:8080/publicfile/picture/head/" + headurl,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
							head.setImageBitmap(loadedImage);
						}

						@Override
						public void onLoadingCancelled(String imageUri, View view) {
						}
					});
		}

	}

	private void hideLoadingAnimation() {

		// The searching view shrinks over 500 ms and only becomes GONE when the animation ends.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF,
				0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(500);
		loadingView.startAnimation(scaleAnimation);
		scaleAnimation.setAnimationListener(new AnimationListener() {

			@Override
			public void onAnimationStart(Animation anim) {
			}

			@Override
			public void onAnimationRepeat(Animation anim) {
			}

			@Override
			public void onAnimationEnd(Animation anim) {
				loadingView.setVisibility(View.GONE);
			}
		});

		// The endless spin and pulse on the search and head images stop here, since nothing else
		// clears them.
		head.clearAnimation();
		search.clearAnimation();

		// Cards and buttons grow back from 10% to full size over 800 ms.
		ScaleAnimation scaleAnimationView = new ScaleAnimation(0.1f, 1f, 0.1f,
				1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimationView.setDuration(800);
		flingContainer.startAnimation(scaleAnimationView);
		buttonView.startAnimation(scaleAnimationView);

	}

	@Override
	public void onStart() {

		// The location client gets this screen's handler while it is visible and is stopped in
		// onStop.
		BDLocationUtil.startLocationClientInstance(handler);

		super.onStart();
	}

	@Override
	public void onStop() {
		// 程序退出时停止定位服务
		BDLocationUtil.stopLocationClientInstance(handler);
		super.onStop();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// In practice this is the dialog's head image, the only headimg view given this listener.
		// It opens the profile of the last matched person.
		case R.id.headimg:
			Bundle bundles = new Bundle();
			bundles.putString("id", oneitemBean.get(7));
			bundles.putInt("result",0);
			bundles.putString("jsons", oneitemBean.get(10));
			CallBackAction.callActivity(this, PersonalInformation.class, bundles);
			break;

		case R.id.left_button:
			left();
			break;

		case R.id.info_button:

			// Opens the profile of the current top card, which is always index 0 of the list.
			SparseArray<String> info = itemBeans.get(0);

			Bundle bundle = new Bundle();
			bundle.putString("id", info.get(7));
			bundle.putInt("result", 0);
			bundle.putString("jsons", info.get(10));
			CallBackAction.callActivity(this, PersonalInformation.class, bundle);

			break;

		case R.id.right_button:
			right();
			break;

		case R.id.mypay_text:
			mypayPressed();
			break;

		case R.id.qiupay_text:
			qiupayPressed();
			break;

		case R.id.aapay_text:
			aapayPressed();
			break;

		case R.id.reset:
			finish();
			break;

		case R.id.save:
			// The request is sent at once while the panel folds up from its top edge over 400 ms
			// and then goes GONE.
			updateContentRequest();

			ScaleAnimation animation = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF,
					0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
			animation.setDuration(400);
			updateMydate.startAnimation(animation);
			animation.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					updateMydate.setVisibility(View.GONE);
				}
			});

			break;

		case R.id.back:
			onBackPressed();
			break;

		case R.id.right_image:

			ScaleAnimation animationRight = null;
			goneFlag = 0;
			// Example: a GONE panel is refilled from the local table, shown, and grown from its
			// top edge. A VISIBLE one sets goneFlag to 1 and shrinks, and the listener hides it at
			// the end.
			switch (updateMydate.getVisibility()) {
			case View.GONE:
				initContentDialog();
				updateMydate.setVisibility(View.VISIBLE);
				animationRight = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
						0.0f);
				break;
			case View.VISIBLE:
				goneFlag = 1;
				animationRight = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
						0.0f);
				break;
			}
			animationRight.setDuration(400);
			updateMydate.startAnimation(animationRight);
			animationRight.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation anim) {
					if (updateMydate.getVisibility() == View.GONE)
						updateMydate.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation anim) {
				}

				@Override
				public void onAnimationEnd(Animation anim) {
					if (goneFlag == 1)
						updateMydate.setVisibility(View.GONE);
				}
			});

			break;

		case R.id.yuejie_nearby:
			// Closes the match dialog so swiping can go on.
			dialog.cancel();
			break;

		case R.id.yuejie_whisper:
			 // Opens a private chat with the matched person's id and name.
			 RongController.callPrivateChat(this, oneitemBean.get(7), oneitemBean.get(9));
			break;

		case R.id.yuejie_share:
			ShareTools.showShareView(this, "我和 "+oneitemBean.get(9)+" 邀约成功！快来约起来啊！", "http://www.festival-site.example","https://www.festival-server.example:8080/publicfile/picture/head/"+oneitemBean.get(3));
			break;

		}
	}

	private void mypayPressed() {
		// Each pay method highlights only its own button and resets the other two. The tag records
		// the drawable id now on each view.
		myPay.setBackgroundResource(R.drawable.tab_btn_bg_pressed);
		qiuPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
		aaPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);

		myPay.setTextColor(getResources().getColor(R.color.white));
		qiuPay.setTextColor(getResources().getColor(R.color.theme_text));
		aaPay.setTextColor(getResources().getColor(R.color.theme_text));

		myPay.setTag(R.drawable.tab_btn_bg_pressed);
		qiuPay.setTag(R.drawable.mydate_theme_editor_bg);
		aaPay.setTag(R.drawable.mydate_theme_editor_bg);

		// These values 1, 2 and 3 match column 3 as read back in initContentDialog.
		payStatus = "1";
	}

	private void qiupayPressed() {

		myPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
		qiuPay.setBackgroundResource(R.drawable.tab_btn_bg_pressed);
		aaPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);

		myPay.setTextColor(getResources().getColor(R.color.theme_text));
		qiuPay.setTextColor(getResources().getColor(R.color.white));
		aaPay.setTextColor(getResources().getColor(R.color.theme_text));

		myPay.setTag(R.drawable.mydate_theme_editor_bg);
		qiuPay.setTag(R.drawable.tab_btn_bg_pressed);
		aaPay.setTag(R.drawable.mydate_theme_editor_bg);

		payStatus = "2";
	}

	private void aapayPressed() {

		myPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
		qiuPay.setBackgroundResource(R.drawable.mydate_theme_editor_bg);
		aaPay.setBackgroundResource(R.drawable.tab_btn_bg_pressed);

		myPay.setTextColor(getResources().getColor(R.color.theme_text));
		qiuPay.setTextColor(getResources().getColor(R.color.theme_text));
		aaPay.setTextColor(getResources().getColor(R.color.white));

		myPay.setTag(R.drawable.mydate_theme_editor_bg);
		qiuPay.setTag(R.drawable.mydate_theme_editor_bg);
		aaPay.setTag(R.drawable.tab_btn_bg_pressed);

		payStatus = "3";
	}

	private void initContentDialog() {
		Cursor cursor = getYuejieContent(classid);

		if (cursor != null && cursor.getCount() > 0) {
			// Every row for the category is applied in turn, so the last row wins. A pay value
			// other than 1 to 3 keeps the current highlight.
			while (cursor.moveToNext()) {
				yid.setText(cursor.getInt(1) + "");
				themeText.setText(cursor.getString(2));

				switch (cursor.getInt(3)) {
				case 1:
					mypayPressed();
					break;

				case 2:
					qiupayPressed();
					break;

				case 3:
					aapayPressed();
					break;
				}
			}
		}
		// Closed even when it holds no rows.
		if (cursor != null) {
			cursor.close();
		}

	}

	private void updateYuejieContent(String content, int classid, int payid,
			int yueid) {
		ydb.updateYJContent(content, classid, payid);
	}

	private Cursor getYuejieContent(int type) {
		return ydb.getYJContent(type);
	}

	/**
	 * The dialog's buttons share the activity's onClick, which tells them apart by view id. The
	 * inflated views are stored in fields for onLeftCardExit to fill.
	 */
	private Dialog createMydateDialog(Context context,
			OnClickListener mclickListener) {
		Dialog dialog = new Dialog(context, R.style.WinDialog);
		View view = null;

		// 获取布局
		LayoutInflater inflater = LayoutInflater.from(context);
		view = inflater.inflate(R.layout.yuejie_result_dialog, null);

		headimage = (RoundImageView) view.findViewById(R.id.headimg);

		yuejieNickname = (TextView) view.findViewById(R.id.yuejie_result_text);
		continueSearch = (LinearLayout) view.findViewById(R.id.yuejie_nearby);

		privateChat = (LinearLayout) view.findViewById(R.id.yuejie_whisper);

		share = (LinearLayout) view.findViewById(R.id.yuejie_share);

		yrid = (TextView) view.findViewById(R.id.yridtext);

		// 注册点击事件

		headimage.setOnClickListener(mclickListener);

		yuejieNickname.setOnClickListener(mclickListener);

		continueSearch.setOnClickListener(mclickListener);

		privateChat.setOnClickListener(mclickListener);

		share.setOnClickListener(mclickListener);

		dialog.setContentView(view);
		return dialog;
	}

}
