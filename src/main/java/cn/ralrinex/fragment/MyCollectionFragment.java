/*
 * Shows the signed-in user's collected posts as a pull-to-refresh list of inflated rows, with
 * paging and praise toggling. onCreateView builds the views, then the main-thread Handler, then
 * the data. initData first draws the cached first page, then starts a refresh. Page requests and
 * praise requests both report to the same Handler, which tells them apart by msg.arg1 and either
 * rebuilds or extends the list through createAddView. Each row's index string is kept in
 * dynamicTagCount in the same order as the child views, so results from the detail screen can find
 * and update or remove the matching row.
 */
package cn.ralrinex.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralrinex.DynamicDetailActivity;
import cn.ralrinex.PersonalInfomationSelfActivity;
import cn.ralrinex.PersonalInformation;
import cn.ralrinex.PraiseListActivity;
import cn.ralrinex.R;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.dao.DynamicDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.tool.TimeUtil;
import cn.ralrinex.tool.ToastHandler;
import cn.ralrinex.view.RoundImageView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs an attached Activity: most work uses the activity field stored in onAttach rather than
 * getActivity().
 */
public class MyCollectionFragment extends Fragment{

	/**
	 * Wraps the scroll view whose inner collectionListLayout holds one inflated row per post.
	 */
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private LinearLayout collectionListLayout;
	private View myCollection;
	private String tagText = "default";
	private TextView loadingTextView;
	private Activity activity;
	private Handler handler;
	private ArrayList<BasicNameValuePair> param;
	private int screenWidth = 0;
	/**
	 * Chooses the praise endpoint in requestPraise: 0 sends a praise, 1 cancels it; each click
	 * sets it just before the request is sent.
	 */
	private int isPraise = 0;
	/**
	 * Set from msg.arg1 in the Handler: 1 marks a praise reply (only errors are shown), anything
	 * else a list page reply.
	 */
	private int isPraiseRequest = 0;
	private int imageWidth = 0;
	/**
	 * Current page (1-based); a pull-up raises it only while it is below totalpage, and a
	 * pull-down resets it to 1.
	 */
	private int lpage = 1;
	private int totalpage = 1;
	/**
	 * false means the next list response replaces the list and the cache; true means it is
	 * appended as a further page.
	 */
	private boolean ismUp = false;
	private DynamicDao dynamicDao;
	/**
	 * Index strings in the same order as the children of collectionListLayout, so indexOf on it
	 * gives a child position; every row adds one entry here and is always added as a view, even
	 * when its JSON fails.
	 */
	private ArrayList<String> dynamicTagCount;
	private int tagCount = 0; //各页条目的索引值不重复
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	/**
	 * Passed to the detail screen, though onActivityResult branches on resultCode, not
	 * requestCode.
	 */
	private static final int DETAIL_REQUEST_CODE = 1; 
	
	// 新建Fragment
	public static MyCollectionFragment newInstance(String msg) {
		// Stores the message under "msg" in the arguments, so it survives re-creation and is read
		// back in onCreate.
		MyCollectionFragment newFragment = new MyCollectionFragment();
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments (for example when built with the no-arg constructor) tagText stays
		// "default".
		tagText = args != null ? args.getString("msg") : "default";
	}

	@Override
	public void onAttach(Activity activity) {
		// Kept before super so that later steps such as inflating, preferences and network checks
		// have a Context even before getActivity() is used.
		this.activity = activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Order matters: views must exist before initData touches them, and the Handler must exist
		// before initData triggers the first request that reports to it. The inflater and
		// container arguments are not used; the layout is inflated without a parent.
		initView();
		initHandle();
		initData();
		return myCollection;
	}

	private void initView(){
		// Inflated with a null parent, so the root's layout params come from the fragment
		// container when it is attached.
		myCollection = LayoutInflater.from(getActivity()).inflate(R.layout.my_dynamic, null);
		collectionListLayout = (LinearLayout) myCollection.findViewById(R.id.my_list_layout);
		mPullToRefreshScrollView = (PullToRefreshScrollView) myCollection.findViewById(R.id.scroll_list);
		loadingTextView = (TextView) myCollection.findViewById(R.id.loading_tips);
	}
	private void initData(){
		param = new ArrayList<BasicNameValuePair>();
		dynamicTagCount = new ArrayList<String>();
		options = Options.getListOptions();
		// Three thumbnails fit in the window width minus 150 px; for example a 1080 px window
		// gives 930, and 930 / 3 = 310 px per square thumbnail.
		screenWidth = BaseTools.getWindowsWidth(activity) - 150;
		dynamicDao = new DynamicDao(activity);
		//根据屏幕分辨率计算图片大小
		imageWidth = screenWidth / 3;
		//PullToRefreshScrollView
		mPullToRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新，请稍候...");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		// BOTH turns on pull-down (reload page 1) and pull-up (next page).
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		setPullToRefreshListener();
		ismUp = false;
		lpage = 1;
		// A cached result of "0" is treated as nothing cached; otherwise the last saved first page
		// is drawn at once, before the network refresh replaces it.
		String jsons = dynamicDao.getDynamicTypeList("myCollection");
		if(!jsons.equals("0")){
			createAddView(jsons);
		}
		autoRefreshing();
	}
	
	/**
	 * 首先判断结果码，根据结果码判断启动Activity成功与否
	 * 此处1为从详情页面返回，根据index，移除对应帖子
	 * 9为从我的动态列表发回的请求，用于改变点赞、回复、评论数、回复
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		//resultCode为回传的标记，如果是0，不做处理，1为从详情页面返回，根据index，移除对应帖子
		//9为从我的动态列表发回的请求，用于改变点赞、回复、评论
		if(resultCode != 0){
			// A resultCode of 0 skips all of this.
			Bundle dataBundle;
			switch (resultCode) {
			// The detail screen gave up the post: remove its row and its index together so the two
			// lists stay aligned.
			case 1:
				dataBundle = data.getExtras();
				// If "index" is not in dynamicTagCount, indexOf gives -1 and removeViewAt fails,
				// so the returned index must match a row still shown.
				collectionListLayout.removeViewAt(dynamicTagCount.indexOf(dataBundle.getString("index")));
				dynamicTagCount.remove(dataBundle.getString("index"));
				// When the last row is gone, the empty-state text is shown again.
				if(collectionListLayout.getChildCount() < 1 ){
					loadingTextView.setVisibility(View.VISIBLE);
					loadingTextView.setText("你还没收藏有帖子喔~");
				}
				break;
			// praiseChange 0 only refreshes the reply count and style; 1 and 2 also toggle the
			// praise state, see praiseViewChange.
			case 9:
				Bundle bundles = data.getExtras();
				switch (bundles.getInt("praiseChange")) {
				case 0:
					//点赞数据改变
					praiseViewChange(0, bundles);
					break;

				case 1:
					//点赞数据改变
					praiseViewChange(1, bundles);
					break;
					
				case 2:
					//点评数据改变
					praiseViewChange(2, bundles);
				}
				break;
			default:
				break;
			}
		}
		// Called after handling so the base class still sees every result.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 根据返回的数据更新对应条目的点赞和回复显示
	 * @param has
	 * @param bundles
	 */
	private void praiseViewChange(int has, Bundle bundles){
		// Finds the row by the index string the detail screen returned; the child position equals
		// its position in dynamicTagCount.
		int indexOfView = dynamicTagCount.indexOf(bundles.getString("index"));
		View view = collectionListLayout.getChildAt(indexOfView);
		TextView praiseNum = (TextView)view.findViewById(R.id.praise);
		TextView reply = (TextView)view.findViewById(R.id.reply);
		//has不为0时，切换点赞状态
		if(has != 0){
			// Simulates a tap on the row's praise button, which flips its state, updates the count
			// and head list, and also sends the praise or cancel request through requestPraise.
			praiseNum.performClick();
		}
		
		//改变回复按钮样式
		if(bundles.getBoolean("isSelf")){
			reply.setTextColor(getResources().getColor(R.color.white));
			reply.setBackgroundResource(R.drawable.num_reply_press);
		}else{
			reply.setTextColor(getResources().getColor(R.color.pi_item_line));
			reply.setBackgroundResource(R.drawable.num_reply);
		}
		//根据返回的回复数，更新显示
		reply.setText(bundles.getInt("commentCount") + "");
	}
	
	/**
	 * Parses the "jsons" array of the result and inflates one row per entry, binding text, head
	 * images, praise heads, up to six pictures and click handlers. On a first-page load it first
	 * clears the rows, the index list and the cached copy, then stores the new result as the
	 * cache; on a later page it only appends.
	 */
	private void createAddView(String result){
		JSONArray dynamicArray = StringHelper.jsonResult(result, "jsons");
		if(!ismUp){
			dynamicTagCount.clear();
			dynamicDao.deleteListBytype("myCollection");
			dynamicDao.insertDynamicTypeList(result, "myCollection");
			// removeAllViewsInLayout drops the old rows without a separate layout request; the new
			// rows added below trigger one.
			collectionListLayout.removeAllViewsInLayout();
		}
		
		// Square thumbnail size shared by all multi-picture slots of this row.
		for(int i = 0; i < dynamicArray.length() ; i ++){
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth,
					imageWidth);
			View view;
			// tagCount is pre-incremented and never reset, so indexes keep growing across
			// refreshes and pages: first load 1..10, page 2 gives 11..20, and a later reload
			// starts at 21.
			dynamicTagCount.add(++tagCount + "");
			final ArrayList<String> zanHeadList = new ArrayList<String>();
			view = LayoutInflater.from(activity).inflate(R.layout.index_activity_item, null);
			final ImageView imageView1 = (ImageView) view.findViewById(R.id.image1_content),
		    	 imageView2 = (ImageView) view.findViewById(R.id.image2_content),
		    	 imageView3 = (ImageView) view.findViewById(R.id.image3_content);
		     final ImageView imageView4 = (ImageView) view.findViewById(R.id.image4_content),
		    	 imageView5 = (ImageView) view.findViewById(R.id.image5_content),
		    	 imageView6 = (ImageView) view.findViewById(R.id.image6_content);
			final RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.item_layout),
					imageListLayout = (RelativeLayout) view.findViewById(R.id.image_list),
					praiseLayout = (RelativeLayout) view.findViewById(R.id.praise_layout);
			RoundImageView headImg = (RoundImageView) view.findViewById(R.id.headimg);
		    final LinearLayout zanHeadListLayout = (LinearLayout) view.findViewById(R.id.zan_headimg);
			final TextView identify = (TextView) view.findViewById(R.id.identify),
					 location = (TextView) view.findViewById(R.id.location_address),
			         actionTime = (TextView) view.findViewById(R.id.action_time),
			         content = (TextView) view.findViewById(R.id.text_content),
			         praiseFlag = (TextView) view.findViewById(R.id.praise_flag),
			         praise = (TextView) view.findViewById(R.id.praise), 
		      		 ispraise = (TextView) view.findViewById(R.id.isPraise),
		      		 reply = (TextView) view.findViewById(R.id.reply);
			
			// Hidden text field holding this row's praise state: "0" not praised, "1" praised; the
			// zan head loop below may set it to "1".
			ispraise.setText("0");
			try {
				//set Head:
				final JSONObject info = dynamicArray.getJSONObject(i);
				identify.setText(info.getString("role"));
				location.setText(info.getString("city"));
				content.setText(info.getString("content"));
				praise.setText(info.get("praiseCount").toString());
				reply.setText(info.get("commmentCount").toString());
				actionTime.setText(TimeUtil.perTimeformat(Long.parseLong(info.get("dateTime").toString())));
				imageLoader.displayImage(
						"https://www.app-host.example:8080/publicfile/picture/head/"
								+ info.getString("headImage"), headImg, options);

				// Captured copy of this row's index so the click handler sends the right one
				// later, after tagCount has moved on.
				final int index = tagCount;
				final String id = info.get("activityId").toString();
				final String pid = info.get("id").toString();
				// Single-element list so the anonymous listener can read the formatted time; " 回复"
				// is appended when the entry is a reply.
				final ArrayList<String> dateTimes = new ArrayList<String>();
				if(info.getBoolean("isReply")){
					dateTimes.add(TimeUtil.perTimeformat(Long.parseLong(info.get("dateTime").toString())) + " 回复");
				}else{
					dateTimes.add(TimeUtil.perTimeformat(Long.parseLong(info.get("dateTime").toString())));
				}
				actionTime.setText(dateTimes.get(0));
				// Opens the detail screen with the post's fields, the current praise count text,
				// the praiser heads as a JSON array string and this row's index, which comes back
				// in onActivityResult.
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						try {
							bundle.putString("id", pid);
							bundle.putString("aid", id);
							bundle.putString("name", info.getString("name"));
							bundle.putString("role", info.getString("role"));
							bundle.putString("address", info.getString("city"));
							bundle.putString("content", info.getString("content"));
							bundle.putString("sex", info.getString("sex"));
							bundle.putString("praiseCount", praise.getText()
									.toString());
							bundle.putString("imageList", info
									.getJSONArray("imageList").toString());
							bundle.putString("zanhead",
									ListToJsonArray(zanHeadList));
							bundle.putString("actionTime", dateTimes.get(0));
							bundle.putString("head", "https://www.app-host.example:8080/publicfile/picture/head/" + info.getString("headImage"));
							bundle.putBoolean("isMycollection", true);
							bundle.putInt("commentCount", info.getInt("commmentCount"));
							bundle.putString("index", index + "");
							bundle.putInt("classId", 2);
							Intent intent = new Intent(activity,DynamicDetailActivity.class);
							intent.putExtras(bundle);
							// Started from the fragment, so the result is delivered to this
							// fragment's onActivityResult.
							startActivityForResult(intent, DETAIL_REQUEST_CODE);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// Tapping the reply count opens the same detail screen as tapping the row.
				reply.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						itemLayout.performClick();
					}
				});
				
				//点赞点击事件
				
				praiseLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With any praiser heads shown, opens the praise list for this post; with
						// none, falls back to opening the detail screen.
						if(zanHeadListLayout.getChildCount() > 0){
							Bundle idBundle=new Bundle();
							idBundle.putString("aid", id);
							idBundle.putBoolean("isparty", false);
							CallBackAction.callActivity(
									activity,
									PraiseListActivity.class, idBundle);
						}else{
							itemLayout.performClick();
						}
							
					};
				});
				//跳转到个人详情界面
				headImg.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id", pid);
						bundle.putInt("result",0);
						bundle.putString("jsons", "");
						// The poster's id is compared with the signed-in user's stored id to
						// choose the own-profile screen over the public one.
						if(pid.equals(SharedPreferencesHelper.getString(activity, 0, "id"))){
							CallBackAction.callActivity(activity, PersonalInfomationSelfActivity.class);
						}else{
							CallBackAction.callActivity(activity, PersonalInformation.class, bundle);
						}
				};
				});
				//点赞按钮点击事件
				final String myhead = SharedPreferencesHelper.getString(
						activity, 0, "head");
				// Toggles praise locally first, then sends the request; the displayed count is
				// parsed from the button text, so "12" becomes 13 on praise and 11 on cancel.
				praise.setOnClickListener(new View.OnClickListener() {
					private View zanheadView;
					private RoundImageView zanheadimg;
					@Override
					public void onClick(View v) {
						zanheadView = LayoutInflater.from(activity).inflate(
								R.layout.zan_headimg, null);
						// A fresh head view is inflated on each click, but it is added to the
						// layout only when praising.
						int i;
						zanheadimg = (RoundImageView) zanheadView.findViewById(R.id.headimg);
						// Praising puts the user's head at position 0 and records "0" in
						// praiseFlag so a later cancel removes that same view.
						if(ispraise.getText().toString().equals("0")){
							//总数+
							i = Integer.parseInt(praise.getText().toString()) + 1;
							ispraise.setText("1");
							isPraise = 0;
							//点赞按钮样式更改
							praise.setTextColor(getResources().getColor(R.color.white));
							praise.setBackgroundResource(R.drawable.num_praise_press);
							//头像加入头像列表
							imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/head/" + SharedPreferencesHelper.getString(activity, 0, "head"), 
									zanheadimg, options);
							//头像个数达到7个时，先移除最后一个
							if(zanHeadListLayout.getChildCount() >= 7){
								zanHeadListLayout.removeViewAt(zanHeadListLayout.getChildCount() - 1);
							}
							// Before this add the list is capped: at 7 heads the last is removed
							// first, so at most 7 stay shown.
							zanHeadListLayout.addView(zanheadView, 0);
							praiseFlag.setText("0");
							zanHeadList.add(myhead);
							//点赞请求
							requestPraise(id);
						}else{
							//总数-
							i = Integer.parseInt(praise.getText().toString())
									- 1;
							//移除zanHeadList中的头像
							zanHeadList.remove(myhead);
							//更改点赞按钮状态
							ispraise.setText("0");
							// Sets the shared isPraise to 1 so requestPraise picks the cancel
							// endpoint.
							isPraise = 1;
							//更改按钮样式
							praise.setBackgroundResource(R.drawable.num_praise);
							praise.setTextColor(getResources().getColor(R.color.pi_item_line));
							// praiseFlag holds the position of the user's own head view; the range
							// check skips removal when that head was never shown, for example flag
							// 9 when only 7 heads were added.
							if (!praiseFlag.getText().toString().equals("") && Integer.parseInt(praiseFlag.getText().toString()) < zanHeadListLayout.getChildCount()) {
								zanHeadListLayout.removeViewAt(Integer
										.parseInt(praiseFlag.getText()
												.toString()));
							}
							//取消点赞请求
							requestPraise(id);
						}
						//更改点赞数
						praise.setText(i + "");
					}
				});
				
				//根据头像数据，加载头像
				JSONArray zanHeadArray = info.getJSONArray("zanHeadList");
				// All heads go into zanHeadList (sent to the detail screen), but only the first 7
				// get views.
				if(zanHeadArray.length() > 0){
					for(int j = 0;j < zanHeadArray.length();j ++){
						View zanheadView = LayoutInflater.from(activity).inflate(R.layout.zan_headimg, null);
						RoundImageView zanheadimg = (RoundImageView) zanheadView.findViewById(R.id.headimg);
						// Finding the user's own head marks the row as already praised and records
						// its position j in praiseFlag for a later cancel.
						if(zanHeadArray.getString(j).equals(myhead)){
							praiseFlag.setText(j + "");
							ispraise.setText("1");
							isPraise = 0;
							//点赞按钮样式更改
							praise.setTextColor(getResources().getColor(R.color.white));
							praise.setBackgroundResource(R.drawable.num_praise_press);
						}
						zanHeadList.add(zanHeadArray.getString(j));
						imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/head/" + zanHeadArray.getString(j), 
								zanheadimg, options);
						// Caps shown heads at 7, the same limit the praise click keeps.
						if(zanHeadListLayout.getChildCount() < 7)
							zanHeadListLayout.addView(zanheadView);
					}
				}
				//set Image List:
				final JSONArray picArray = info.getJSONArray("imageList");
				// All picture names as a string array for the image browser, which opens at the
				// tapped position.
				final String[] imageURL = StringHelper.jsonArrayToStringArray(picArray, 0);
				if(picArray.length() > 0){
					for(int j = 0; j < picArray.length(); j ++){
						// Maps picture j to a slot. With exactly 4 pictures, pictures 2 and 3 go
						// into slots 4 and 5 and slot 3 stays hidden; for any other count picture
						// j goes into slot j+1. Pictures past the sixth are ignored.
						switch (j) {
						case 0:
							// A lone picture is shown larger: a square half the window wide,
							// center-cropped, for example 540 px on a 1080 px window.
							if(picArray.length() == 1){
								int imgW = BaseTools.getWindowsWidth(activity) / 2;
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
										imgW, imgW);
						    	imageView1.setLayoutParams(lp);
						    	imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
							}else{
								imageView1.setLayoutParams(params);
							}
							imageView1.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activity/" + picArray.getString(j), imageView1, options);
							imageView1.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 0, imageURL,0);
								}
							});
							break;
						case 1:
							imageView2.setLayoutParams(params);
							imageView2.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activity/" + picArray.getString(j), imageView2, options);
							imageView2.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 1, imageURL,0);
								}
							});
							break;
						case 2:
							// In the 4-picture case the browser position stays 2 even though the
							// picture goes into slot 4.
							if(picArray.length() != 4){
								imageView3.setLayoutParams(params);
								imageView3.setVisibility(View.VISIBLE);
								imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activity/" + picArray.getString(j), imageView3, options);
								imageView3.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ImageHelper.imageBrowser(activity, 2, imageURL,0);
									}
								});
								break;
							}else{
								imageView4.setLayoutParams(params);
								imageView4.setVisibility(View.VISIBLE);
								imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activity/" + picArray.getString(j), imageView4, options);
								imageView4.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ImageHelper.imageBrowser(activity, 2, imageURL,0);
									}
								});
								break;
							}
						case 3:
							// Same 4-picture remap: the fourth picture goes into slot 5 while its
							// browser position stays 3.
							if(picArray.length() != 4){
								imageView4.setLayoutParams(params);
								imageView4.setVisibility(View.VISIBLE);
								imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activity/" + picArray.getString(j), imageView4, options);
								imageView4.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ImageHelper.imageBrowser(activity, 3, imageURL,0);
									}
								});
								break;
							}else{
								imageView5.setLayoutParams(params);
								imageView5.setVisibility(View.VISIBLE);
								imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activity/" + picArray.getString(j), imageView5, options);
								imageView5.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										ImageHelper.imageBrowser(activity, 3, imageURL,0);
									}
								});
								break;
							}
						case 4:
							imageView5.setLayoutParams(params);
							imageView5.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activity/" + picArray.getString(j), imageView5, options);
							imageView5.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 4, imageURL,0);
								}	
							});
							break;
						case 5:
							imageView6.setLayoutParams(params);
							imageView6.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activity/" + picArray.getString(j), imageView6, options);
							imageView6.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 5, imageURL,0);
								}
							});
							break;
						default:
							break;
						}
					}
				}else
					imageListLayout.setVisibility(View.GONE);
				
				//根据数据设置性别背景
				if(info.getString("sex").equals("男")){
					// "男" selects the boy background; any other value selects the girl one.
					identify.setBackgroundResource(R.drawable.sex_boy_bg);
				}else{
					identify.setBackgroundResource(R.drawable.sex_girl_bg);
				}
				
				//是否评论
				if(info.getBoolean("commentStatus")){
					reply.setTextColor(getResources().getColor(R.color.white));
					reply.setBackgroundResource(R.drawable.num_reply_press);
				}else{
					reply.setTextColor(getResources().getColor(R.color.pi_item_line));
					reply.setBackgroundResource(R.drawable.num_reply);
				}

			} catch (JSONException e) {
				// A failed field leaves the row partly bound, but the view is still added below,
				// keeping rows aligned with dynamicTagCount.
				LogHelper.e("DynamicFragment-createView", "Jsonarray--Error----" + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				LogHelper.e("DynamicFragment-createView", "Jsonarray--Error----" + e.getMessage());
				e.printStackTrace();
			}
			collectionListLayout.addView(view);
		}
	}
	
	/**
	 * 控制Pulltorefresh，使其进入界面即刷新
	 */
	private void autoRefreshing(){
		// Posted with a 300 ms delay so the pull-to-refresh view is laid out before its refreshing
		// state is shown.
		mPullToRefreshScrollView.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				mPullToRefreshScrollView.setRefreshing(true);
				getDataForRequest();// setRefreshing 只显示刷新状态，不回调刷新监听
			}
		}, 300);
	}
	
	/**
	 * Pull-down reloads from page 1 and replaces the list; pull-up loads the next page and
	 * appends.
	 */
	private void setPullToRefreshListener(){
		mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// Resetting ismUp makes createAddView clear the rows and rewrite the cache for the
				// fresh first page.
				ismUp = false;
				lpage = 1;
				getDataForRequest();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				ismUp = true;
				// totalpage starts at 1, so before any response a pull-up reports everything
				// loaded; after a reply of, say, 3 pages, pages 2 and 3 are fetched and then the
				// toast is shown.
				if(lpage < totalpage){
					lpage++;
					getDataForRequest();
				}else{
					showToast("已加载全部");
					mPullToRefreshScrollView.onRefreshComplete();
				}
			}
		});
	}


	/**
	 * String list to JsonArray string
	 */
	private String ListToJsonArray(ArrayList<String> head){
		// Copies the heads in order into a JSON array string; an empty list gives "[]".
		JSONArray jsonArray = new JSONArray();
		if(head.size() > 0){
			for(int i = 0; i < head.size();i ++){
				jsonArray.put(head.get(i));
			}
		}
		return jsonArray.toString();
	}
	/**
	 * Handle 处理
	 */
	private void initHandle(){
		// Bound to the main looper so request results can touch views. msg.what 200 carries a
		// response body in obj; 404 signals a failed request.
		handler = new Handler(activity.getMainLooper()){

			@Override
			public void handleMessage(Message msg) {

				try {
					switch (msg.what) {
						// arg1 separates praise replies (1, the value the praise tasks are built
						// with) from list page replies.
						case 200:
							isPraiseRequest = msg.arg1;
							String result = (String) msg.obj;
							JSONObject info = new JSONObject(result);
							// Praise replies change no views; only a non-200 code is reported.
							if(isPraiseRequest == 1){
								if(info.getInt("code") != 200){
									showToast("网络繁忙！ 错误代码："
											+ info.getInt("code"));
 								}
							}else{
								if(info.getInt("code") == 200){
									// 200 with zero total pages and 204 both show the empty state
									// and drop the cached list; any other code keeps the current
									// rows and shows an error.
									totalpage = StringHelper.getTotalPage(result);
									if(totalpage == 0){
										collectionListLayout.removeAllViews();
										loadingTextView.setVisibility(View.VISIBLE);
										dynamicDao.deleteListBytype("myCollection");
										loadingTextView.setText("暂无动态,赶紧发一个吧");
									}else{
										loadingTextView.setVisibility(View.GONE);
										createAddView(result);
									}
								}else if(info.getInt("code") == 204){
									// removeAllViews here does not clear dynamicTagCount; the next
									// first-page load in createAddView clears it.
									collectionListLayout.removeAllViews();
									loadingTextView.setVisibility(View.VISIBLE);
						            dynamicDao.deleteListBytype("myCollection");
									loadingTextView.setText("你还没收藏有帖子喔~");
								}else{
									loadingTextView.setText("非常抱歉！加载失败！下拉刷新");
									showToast("网络繁忙！ 错误代码："
											+ info.getInt("code"));
								}
							}
							mPullToRefreshScrollView.onRefreshComplete();
							break;
						case 404:
							showToast("网络繁忙!");
							mPullToRefreshScrollView.onRefreshComplete();
							break;
						default:
							break;
					}
					
				} catch (JSONException e) {
					LogHelper.e("collection", "Jsonarray--Error----" + e.getMessage());
					e.printStackTrace();
				}
				super.handleMessage(msg);
			}
		};
	}
	
	/**
	 * 获取数据请求，在上拉下拉监听器中调用
	 */
	private void getDataForRequest(){
		// param is shared with requestPraise, so it is cleared and rebuilt for every request.
		if(!param.isEmpty()){
			param.clear();
		}
		// ssId and id come from the stored preferences; isMyActivity "false" asks for the
		// collection list rather than the user's own posts.
		param.add(new BasicNameValuePair("ssId",getSharePrefrenceSettingString("ssId")));
		param.add(new BasicNameValuePair("id",getSharePrefrenceSettingString("id")));
		param.add(new BasicNameValuePair("isMyActivity", "false"));
		param.add(new BasicNameValuePair("page", lpage + ""));
		// Built with 0 as its last argument, unlike the praise tasks, which are built with 1.
		GetDataTask requestTask = new GetDataTask("https://www.app-host.example:8080/JIERIYUE/getMydynamicListOrMycollectionList", handler, 0);
	    requestTask.setParams(param, true);
	    // The network is checked before executing; offline, no task runs.
	    if(NetworkUitl.is_Network_Available(activity)){
	    	requestTask.execute();
	    	isPraiseRequest = 0;
	    }else{
            showToast("未能连接到服务器，请检查网络");
            // A pull-up already raised lpage before calling here, so it is lowered again to keep
            // the page in step with what is shown.
            if(ismUp) lpage--;
            mPullToRefreshScrollView.onRefreshComplete();
	    }
	}


	
	/**
	 * 点赞请求
	 * @param id 动态id
	 */
	private void requestPraise(String id){
		// Reuses the shared param list with the session id and the post's activity id.
		GetDataTask requestTask = null;
		param.clear();
		param.add(new BasicNameValuePair("ssId", SharedPreferencesHelper
				.getString(activity,
						0, "ssId")));
		param.add(new BasicNameValuePair("id", id));
		
		// isPraise must be set by the caller just before this call: 0 praise, 1 cancel.
		switch (isPraise) {
		case 0:
			requestTask = new GetDataTask(
					"https://www.app-host.example:8080/JIERIYUE/inPraise", handler, 1);
			break;
		case 1:
			requestTask = new GetDataTask(
					"https://www.app-host.example:8080/JIERIYUE/cancelPraise", handler, 1);
			break;
		default:
			break;
		}
		
	    // Only 0 and 1 create a task, and the praise handler always sets one of them before
	    // calling.
	    requestTask.setParams(param, true);
	    if(NetworkUitl.is_Network_Available(activity)){
	    	requestTask.execute();
	    	isPraiseRequest = 1;
	    }else{
            showToast("未能连接到服务器，请检查网络");
	    }
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	};
	
	/**
	 * Shown through the application context, so it does not depend on this fragment still being
	 * attached.
	 */
	private void showToast(String text) {
		ToastHandler.showViewLongToastText(AppApplication.getInstance(), text);
    }

	/**
	 * Reads a string from the same preference store, mode 0, that the praise and profile code use.
	 */
	private String getSharePrefrenceSettingString(String key) {
		return SharedPreferencesHelper.getString(activity,
				0, key);
	}
	
}
