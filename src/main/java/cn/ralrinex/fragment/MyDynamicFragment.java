/*
 * Shows the signed-in user's own posts as a pull-to-refresh list of item views. It fills the list
 * first from a locally cached JSON copy and then from the server. onCreateView sets up the views,
 * then the main-thread Handler, then initData, which renders the cache and schedules a refresh.
 * Server replies reach the Handler, which either clears the list or passes the JSON to
 * createAddView. createAddView builds one view per post and keeps dynamicTagCount in step with the
 * children of dynamicListLayout, so results from the detail screen can find their row. Praise taps
 * update the row at once and then send a request through requestPraise, which shares the param
 * list with the list request.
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

public class MyDynamicFragment extends Fragment{
	private Activity activity;
	private View myDynamic;
	/**
	 * Request parameter buffer shared by the list request and the praise requests; each request
	 * clears it and refills it before handing it to its task.
	 */
	private ArrayList<BasicNameValuePair> param;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private LinearLayout dynamicListLayout;
	private Handler handler;
	private TextView loadingTextView;
	private String tagText = "default";
	private int screenWidth = 0;
	/**
	 * Row tags parallel to the children of dynamicListLayout: the position of a tag in this list
	 * is the position of its row view, so both must always be added and removed together.
	 */
	private ArrayList<String> dynamicTagCount;
	private DynamicDao dynamicDao;
	/**
	 * Selects the praise endpoint in requestPraise: 0 sends a praise, 1 cancels one; the praise
	 * click handler sets it just before calling requestPraise.
	 */
	private int isPraise = 0;
	private int isPraiseRequest = 0;  //判断是否给服务器请求过
	private static final int DETAIL_REQUEST_CODE = 1;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;
	private int imageWidth = 0;
	/**
	 * Current page sent to the server; it starts at 1 and only pull-up increments it, up to
	 * totalpage.
	 */
	private int lpage = 1;
	private int totalpage = 1;
	private boolean ismUp = false;//true 加载更多
	/**
	 * Never reset, so tags stay unique across refreshes and pages; after two pages of 10 rows the
	 * next row gets tag "21".
	 */
	private int tagCount = 0;//各页条目的索引值不重复
	/**
	 * Stores msg in the arguments bundle so onCreate can read it back into tagText after the
	 * fragment is recreated.
	 */
	public static MyDynamicFragment newInstance(String msg) {
		MyDynamicFragment newFragment = new MyDynamicFragment();
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// Without arguments, tagText falls back to "default".
		tagText = args != null ? args.getString("msg") : "default";
	}
	
	@Override
	public void onAttach(Activity activity) {
		// Kept for inflating views, reading preferences, building the DAO and starting activities.
		this.activity = activity;
		super.onAttach(activity);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Order matters: initData reads the views from initView and may start a request whose
		// reply needs the Handler from initHandle.
		initView();
		initHandle();
		initData();
		return myDynamic;
	}
	
	private void initView(){
		myDynamic = LayoutInflater.from(getActivity()).inflate(R.layout.my_dynamic, null);
		dynamicListLayout = (LinearLayout) myDynamic.findViewById(R.id.my_list_layout);//所有的动态
		mPullToRefreshScrollView = (PullToRefreshScrollView) myDynamic.findViewById(R.id.scroll_list);
		loadingTextView = (TextView) myDynamic.findViewById(R.id.loading_tips);
	}
	
	private void initData(){
		param = new ArrayList<BasicNameValuePair>();
		dynamicTagCount = new ArrayList<String>();
		options = Options.getListOptions();
		// Thumbnail size is a third of the window width less 150 px; for a 1080 px window that is
		// (1080 - 150) / 3 = 310 px per image.
		screenWidth = BaseTools.getWindowsWidth(activity) - 150;
		dynamicDao = new DynamicDao(activity);//初始化数据库操作
		imageWidth = screenWidth/3;
		mPullToRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel("正在刷新，请稍候...");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		// BOTH enables pull-down to reload page 1 and pull-up to fetch the next page.
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		setPullToRefreshListener();
		// A fresh start renders as a replacement, not an append, starting at page 1.
		ismUp = false;
		lpage = 1;//重置lpage
		String jsons = dynamicDao.getDynamicTypeList("myDynamic");
		// A returned "0" is treated as no cached list, so nothing is drawn until the server
		// replies.
		if (!jsons.equals("0")) {
			createAddView(jsons);
		}
		autoRefreshing();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {   
        /* 处理返回的resultCode */   
        if (resultCode != 0) {   
            // The switch is on resultCode, so the returning activity picks the case: 1 (the value
            // of DETAIL_REQUEST_CODE) removes the row named by "index", and 9 applies a praise or
            // comment change.
            switch (resultCode) {   
            case DETAIL_REQUEST_CODE:   
                Bundle dataBundle = data.getExtras();
                // The row position is looked up from the tag before the tag is removed, so the
                // view and dynamicTagCount stay aligned.
                dynamicListLayout.removeViewAt(dynamicTagCount.indexOf(dataBundle.getString("index")));
                dynamicTagCount.remove(dataBundle.getString("index"));
                // Once the last row is gone, the empty-list hint is shown again.
                if(dynamicListLayout.getChildCount()<1){
                	loadingTextView.setVisibility(View.VISIBLE);
                	loadingTextView.setText("暂无动态,赶紧发一个吧");
                }
                break; 
            case 9:
            	Bundle bundles = data.getExtras();
            	// Values 0, 1 and 2 are passed straight to praiseViewChange; any other value
            	// leaves the row unchanged.
            	switch (bundles.getInt("praiseChange")) {
				case 0:
					praiseViewChange(0, bundles);
					break;
				case 1:
					praiseViewChange(1, bundles);
					break;
				case 2:
					praiseViewChange(2, bundles);
					break;
				default:
					break;
				}
            	break;
            default:   
                break;   
            }   
        }   
        super.onActivityResult(requestCode, resultCode, data);   
    }
	
	private void praiseViewChange(int has,Bundle bundles){
		// Finds the row by its tag in dynamicTagCount; the child at that position is the row built
		// for that tag.
		int indexOfView = dynamicTagCount.indexOf(bundles.getString("index"));
		View view = dynamicListLayout.getChildAt(indexOfView);
		TextView praiseNum = (TextView) view.findViewById(R.id.praise);
		TextView reply = (TextView) view.findViewById(R.id.reply);
		// Any non-zero value simulates a tap on the praise count, which toggles the praise state
		// and also sends the praise or cancel request.
		if(has!=0){
			praiseNum.performClick();	
		}
		// The reply badge uses the highlighted style when "isSelf" is true and the plain style
		// otherwise, then shows the returned comment count.
		if(bundles.getBoolean("isSelf")){
			reply.setTextColor(getResources().getColor(R.color.white));
			reply.setBackgroundResource(R.drawable.num_reply_press);
		}else{
			reply.setTextColor(getResources().getColor(R.color.pi_item_line));
			reply.setBackgroundResource(R.drawable.num_reply);
		}
		reply.setText(""+bundles.getInt("commentCount"));
	}
	
	private void initHandle(){
		// Bound to the main looper so replies from the background tasks can touch the views.
		handler = new Handler(activity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				JSONObject info;
				try {
					switch (msg.what) {
					case 200:
						// arg1 tells which kind of request replied; 1 means a praise or cancel
						// reply, which only needs an error toast, while anything else is a list
						// page.
						isPraiseRequest = msg.arg1;
						String result = (String) msg.obj;
						info = new JSONObject(result);
						if(isPraiseRequest == 1){
							if(info.getInt("code") != 200){
								showToast("网络繁忙！ 错误代码：" + info.getInt("code"));
							}
						}else{
							if (info.getInt("code") == 200) {
								// A zero page count means the user has no posts, so the cache and
								// the rows are cleared and the empty hint is shown.
								totalpage = StringHelper.getTotalPage(result);
								if(totalpage == 0){
									loadingTextView.setVisibility(View.VISIBLE);
									dynamicDao.deleteListBytype("myDynamic");
									dynamicListLayout.removeAllViews();
									loadingTextView.setText("暂无动态,赶紧发一个吧");
								}else{
									loadingTextView.setVisibility(View.GONE);
									createAddView(result);
								}
							} else {
								// Code 204 is treated the same way as an empty list.
								if (info.getInt("code") == 204) {
									loadingTextView.setVisibility(View.VISIBLE);
									dynamicDao.deleteListBytype("myDynamic");
									loadingTextView.setText("暂无动态,赶紧发一个吧~");
									dynamicListLayout.removeAllViews();
								}else{
									showToast("网络繁忙！ 错误代码：" + info.getInt("code"));
								}
							}
						}
						// Ends the pull indicator for both list and praise replies.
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
					LogHelper.e("dynamic","Jsonarray--Error----"+e.getMessage());
					e.printStackTrace();
				}
				super.handleMessage(msg);
			}
		};
	}
	
	private void createAddView(String result){
		JSONArray dynamicArray = StringHelper.jsonResult(result, "jsons");
		// A fresh load (not a pull-up) replaces everything: it clears the tags, swaps the cached
		// JSON for this page and removes the old rows. A pull-up appends and leaves the cache as
		// it was.
		if(!ismUp){
			dynamicTagCount.clear();
			dynamicDao.deleteListBytype("myDynamic");
			dynamicDao.insertDynamicTypeList(result, "myDynamic");//插入到数据库
			dynamicListLayout.removeAllViewsInLayout();
		}
		for(int i=0;i<dynamicArray.length();i++){
			// Shared size for multi-image thumbnails; a single image gets its own larger size
			// below.
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(imageWidth, imageWidth);
			// The tag is added before parsing, and the view is added after the try block, so a row
			// whose JSON fails still keeps tags and children aligned.
			dynamicTagCount.add(++tagCount+"");//储存放置该view 的索引值
			// Head images of the users who praised this post, in the order later sent to the
			// detail screen as JSON.
			final ArrayList<String> zanHeadList = new ArrayList<String>();//点赞的headimg
			View view = LayoutInflater.from(activity).inflate(R.layout.index_activity_item, null);
			
			final ImageView imageView1 = (ImageView) view.findViewById(R.id.image1_content);
			final ImageView imageView2 = (ImageView) view.findViewById(R.id.image2_content);
			final ImageView imageView3 = (ImageView) view.findViewById(R.id.image3_content);
			final ImageView imageView4 = (ImageView) view.findViewById(R.id.image4_content);
			final ImageView imageView5 = (ImageView) view.findViewById(R.id.image5_content);
			final ImageView imageView6 = (ImageView) view.findViewById(R.id.image6_content);
			final RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.item_layout);//动态列表各项
			final RelativeLayout imageListLayout = (RelativeLayout) view.findViewById(R.id.image_list);
			final RelativeLayout praiseLayout = (RelativeLayout) view.findViewById(R.id.praise_layout);
			final RoundImageView headImg = (RoundImageView) view.findViewById(R.id.headimg);
			final LinearLayout zanHeadListLayout = (LinearLayout) view.findViewById(R.id.zan_headimg);
			TextView identify = (TextView) view.findViewById(R.id.identify);
			TextView location = (TextView) view.findViewById(R.id.location_address);
			TextView actionTime = (TextView) view.findViewById(R.id.action_time);
			TextView content = (TextView) view.findViewById(R.id.text_content);
			
			final TextView praiseFlag = (TextView) view.findViewById(R.id.praise_flag);
			final TextView praise = (TextView) view.findViewById(R.id.praise);
			final TextView ispraise = (TextView) view.findViewById(R.id.isPraise);
			final TextView reply = (TextView) view.findViewById(R.id.reply);
			// Hidden per-row state read as text: "1" means the current user has praised this post,
			// "0" means not.
			ispraise.setText("0");            //1表示自己点过赞 0表示没有
			try {
				final JSONObject info = dynamicArray.getJSONObject(i);
				identify.setText(info.getString("role"));
				location.setText(info.getString("city"));
				content.setText(info.getString("content"));
				praise.setText(info.get("praiseCount").toString());
				reply.setText(info.get("commmentCount").toString());
				actionTime.setText(TimeUtil.perTimeformat(Long.parseLong(info.get("dateTime").toString())));
				imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/head/"+info.getString("headImage"), headImg, options);
				final String id = info.get("activityId").toString();
				final String pid = info.get("id").toString();
				// Captures this row's tag so the detail screen can return it as "index" for
				// onActivityResult.
				final int index = tagCount;
				final ArrayList<String> dateTimes = new ArrayList<String>();
				// The time label ends with " 回复" for a reply and " 发表" for a new post, and
				// replaces the plain time set just above.
				if(info.getBoolean("isReply")){
					dateTimes.add(TimeUtil.perTimeformat(Long.parseLong(info.get("dateTime").toString())) + " 回复");
				}else{
					dateTimes.add(TimeUtil.perTimeformat(Long.parseLong(info.get("dateTime").toString())) + " 发表");
				}
				actionTime.setText(dateTimes.get(0));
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
							// The praise count is read from the view, not the JSON, so local
							// praise taps made since loading are passed on.
							bundle.putString("praiseCount", praise.getText().toString());
							bundle.putString("imageList", info.getJSONArray("imageList").toString());
							bundle.putString("zanhead", ListToJsonArray(zanHeadList));
							bundle.putString("actionTime", dateTimes.get(0));
							bundle.putString("head", "https://www.app-server.example:8080/publicfile/picture/head/"+info.getString("headImage"));
							bundle.putBoolean("isMycollection", false);
							bundle.putString("index", index+"");
							bundle.putInt("commentCount", info.getInt("commmentCount"));//评论数
							bundle.putInt("classId", 1);// 动态标记
							Intent intent = new Intent(activity, DynamicDetailActivity.class);
							intent.putExtras(bundle);
							startActivityForResult(intent, DETAIL_REQUEST_CODE);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				
				reply.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the reply badge opens the same detail screen as tapping the row.
						itemLayout.performClick();
					}
				});
				
				praiseLayout.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With at least one praising head shown, the tap opens the praise list;
						// otherwise it opens the detail screen.
						if(zanHeadListLayout.getChildCount() > 0){
							Bundle idBundle = new Bundle();
							idBundle.putString("aid", id);
							idBundle.putBoolean("isparty", false);
							CallBackAction.callActivity(activity, PraiseListActivity.class, idBundle);
						}else{
							itemLayout.performClick();
						}
					}
				});
				
				//进入个人资料
				headImg.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id", pid);
						bundle.putInt("result", 0);
						bundle.putString("jsons", "");
						// Opens the self-profile screen when the post id equals the stored user
						// id, and the public profile screen with that id otherwise.
						if(pid.equals(SharedPreferencesHelper.getString(activity, 0, "id"))){//判断是不是自己
							CallBackAction.callActivity(activity, PersonalInfomationSelfActivity.class);
						}else{
							CallBackAction.callActivity(activity, PersonalInformation.class, bundle);
						}
					}
				});

				final String myhead = SharedPreferencesHelper.getString(activity, 0, "head");
				praise.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						int i = 0;
						//更新点过赞的列表
						View zanheadView = LayoutInflater.from(activity).inflate(R.layout.zan_headimg, null);
						RoundImageView zanheadimg = (RoundImageView) zanheadView.findViewById(R.id.headimg);
						// Toggles praise on the "isPraise" text: "0" adds one to the count, puts
						// the user's head first and sends a praise; "1" takes one away, removes
						// the head and sends a cancel.
						if(ispraise.getText().toString().equals("0")){
							i = Integer.parseInt(praise.getText().toString()) + 1; //赞数量加1
							ispraise.setText("1");
							isPraise = 0;
							praise.setTextColor(getResources().getColor(R.color.white));
							praise.setBackgroundResource(R.drawable.num_praise_press);
							imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/head/"+
										SharedPreferencesHelper.getString(activity, 0, "head"),
									zanheadimg, options);
							// The head strip holds at most 7 views; at 7 the last one is dropped
							// before the new head goes in at position 0.
							if(zanHeadListLayout.getChildCount() >= 7){
								zanHeadListLayout.removeViewAt(zanHeadListLayout.getChildCount()-1);//要把最后那个赞
							}
							zanHeadListLayout.addView(zanheadView,0);			//给顶到第一个
							// The user's head now sits at position 0, so a later cancel removes
							// that position.
							praiseFlag.setText("0");
							zanHeadList.add(myhead);
							requestPraise(id);
						}else {
							i = Integer.parseInt(praise.getText().toString()) - 1; //赞数量减1
							zanHeadList.remove(myhead);
							ispraise.setText("0");
							isPraise = 1;
							praise.setBackgroundResource(R.drawable.num_praise);
							praise.setTextColor(getResources().getColor(R.color.pi_item_line));
							// Removes the user's head view only when praiseFlag holds a position
							// inside the strip; a head beyond the 7 shown views has no view to
							// remove.
							if(!praiseFlag.getText().toString().equals("") && Integer.parseInt(praiseFlag.getText().toString()) < zanHeadListLayout.getChildCount()){
								zanHeadListLayout.removeViewAt(Integer.parseInt(praiseFlag.getText().toString()));
							}
							requestPraise(id);
						}
						
						praise.setText(i+"");
					}
				});
				
			//赞列表
			JSONArray zanHeadArray = info.getJSONArray("zanHeadList");
			if(zanHeadArray.length() > 0){
				for(int j=0;j<zanHeadArray.length();j++){
						View zanheadView = LayoutInflater.from(activity).inflate(R.layout.zan_headimg, null);
						RoundImageView zanheadimg = (RoundImageView) zanheadView.findViewById(R.id.headimg);
						// When one of the server's heads matches the stored user head, its
						// position goes into praiseFlag and the row starts in the praised state.
						if(zanHeadArray.getString(j).equals(myhead)){
							praiseFlag.setText(""+j);
							ispraise.setText("1");
							isPraise = 0;
							praise.setTextColor(getResources().getColor(R.color.white));
							praise.setBackgroundResource(R.drawable.num_praise_press);
						}
						zanHeadList.add(zanHeadArray.getString(j));
						imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/head/"+
								zanHeadArray.getString(j), zanheadimg, options);
						
						// All heads go into zanHeadList, but only the first 7 get a view in the
						// strip.
						if(zanHeadListLayout.getChildCount() < 7){
							zanHeadListLayout.addView(zanheadView);
						}
					}
				}
			JSONArray picArray = info.getJSONArray("imageList");
			// Full URL list for the image browser, which opens at the tapped index.
			final String[] imageURL = StringHelper.jsonArrayToStringArray(picArray,0);
			if(picArray.length() > 0 ){
				for(int j=0;j<picArray.length();j++){	
					switch (j) {
					case 0:
						// A single image is shown at half the window width and center-cropped; for
						// a 1080 px window that is 540 x 540.
						if(picArray.length() == 1){
							int imgW = BaseTools.getWindowsWidth(activity) / 2;
							RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(imgW, imgW);
							imageView1.setLayoutParams(lp);
							imageView1.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}else{
								imageView1.setLayoutParams(params);
						    }
							imageView1.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/activity/"
									+ picArray.getString(j), imageView1, options);
							imageView1.setOnClickListener(new View.OnClickListener(){
	
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 0, imageURL,0);
								}
							});
							break;
					case 1:
						imageView2.setLayoutParams(params);
						imageView2.setVisibility(View.VISIBLE);
						imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/activity/"
								+ picArray.getString(j), imageView2, options);
						imageView2.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								ImageHelper.imageBrowser(activity, 1, imageURL,0);
							}
						});
						break;
					case 2 :
						// Exactly four images use slots 1, 2, 4 and 5 instead of 1 to 4; the
						// browser index still follows the image order.
						if(picArray.length() == 4){
							imageView4.setLayoutParams(params);
							imageView4.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/activity/"
									+ picArray.getString(j), imageView4, options);
							imageView4.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 2, imageURL,0);
								}
							});
						}else{
							imageView3.setLayoutParams(params);
							imageView3.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/activity/"
									+ picArray.getString(j), imageView3, options);
							imageView3.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 2, imageURL,0);
								}
							});
						}
						break;
					case 3:
						if(picArray.length() == 4){
							imageView5.setLayoutParams(params);
							imageView5.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/activity/"
									+ picArray.getString(j), imageView5, options);
							imageView5.setOnClickListener(new View.OnClickListener() {
			
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 3, imageURL,0);
								}
							});
						}else{
							imageView4.setLayoutParams(params);
							imageView4.setVisibility(View.VISIBLE);
							imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/activity/"
									+ picArray.getString(j), imageView4, options);
							imageView4.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(activity, 3, imageURL,0);
								}
							});
						}
						break;
					case 4 :
						imageView5.setLayoutParams(params);
						imageView5.setVisibility(View.VISIBLE);
						imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/activity/"
								+ picArray.getString(j), imageView5, options);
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
						imageLoader.displayImage("https://www.app-server.example:8080/publicfile/picture/activity/"
								+ picArray.getString(j), imageView6, options);
						imageView6.setOnClickListener(new View.OnClickListener() {
			
							@Override
							public void onClick(View v) {
								ImageHelper.imageBrowser(activity, 5, imageURL,0);
							}
						});
						break;
					// Images past the sixth get no slot.
					default:
						break;
					}
				}
			}else{
				// Posts without images hide the whole image area.
				imageListLayout.setVisibility(View.GONE);
			}
		
			if(info.getString("sex").equals("男")){
				identify.setBackgroundResource(R.drawable.sex_boy_bg);
			}else{
				identify.setBackgroundResource(R.drawable.sex_girl_bg);
			}
			//评论是否回复过
			if(info.getBoolean("commentStatus")){
				reply.setTextColor(getResources().getColor(R.color.white));
				reply.setBackgroundResource(R.drawable.num_reply_press);
			}else{
				reply.setTextColor(getResources().getColor(R.color.pi_item_line));
				reply.setBackgroundResource(R.drawable.num_reply);
			}
			
			} catch (JSONException e) {
				LogHelper.e("DynamicFragment-createView","Jsonarray--Error----"+e.getMessage());
				e.printStackTrace();
			}catch(Exception e){
				LogHelper.e("DynamicFragment-createView","Jsonarray--Error----"+e.getMessage());
				e.printStackTrace();
			}
			dynamicListLayout.addView(view);
		}
	}
	
	/**
	 * Builds a JSON array string of the head names in list order; an empty list gives "[]".
	 */
	private String ListToJsonArray(ArrayList<String> head){
		JSONArray jsonArray = new JSONArray();
		if(head.size() > 0){
			for(int i=0;i<head.size();i++){
				jsonArray.put(head.get(i));
			}
		}
		return jsonArray.toString();
	}
	
	
	private void setPullToRefreshListener(){
		mPullToRefreshScrollView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				// Pull-down always reloads from page 1 as a replacement.
				ismUp = false;
				lpage = 1;
				getDataForRequest();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ScrollView> refreshView) {
				ismUp = true;
				// Pull-up fetches the next page only while pages remain; with lpage 2 and
				// totalpage 3 it requests page 3, and at 3 it only shows the "all loaded" toast.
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
	
	private void autoRefreshing(){
		// Runs on the UI thread through the scroll view's queue after 300 ms, showing the refresh
		// indicator and then loading page 1.
		mPullToRefreshScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshScrollView.setRefreshing(true);
				getDataForRequest();// setRefreshing 只显示刷新状态，不回调刷新监听
			}
		}, 300);
	}
	
	private void getDataForRequest(){
		// Reuses the shared param list, so any praise parameters left in it are cleared first.
		if(!param.isEmpty())
				param.clear();
			param.add(new BasicNameValuePair("ssId",getSharePrefrenceSettingString("ssId")));
			param.add(new BasicNameValuePair("id",getSharePrefrenceSettingString("id")));
			param.add(new BasicNameValuePair("isMyActivity", "true"));
			param.add(new BasicNameValuePair("page",String.valueOf(lpage)));
			GetDataTask requestTask = new GetDataTask("https://www.app-server.example:8080/JIERIYUE/getMydynamicListOrMycollectionList", handler, 0);
			requestTask.setParams(param,true);
			if(NetworkUitl.is_Network_Available(activity)){
				requestTask.execute();
				isPraiseRequest = 0;
			}else{
				showToast("未能连接到服务器，请检查网络");
				// Offline during a pull-up, the page number is stepped back so the next pull asks
				// for the same page again.
				if(ismUp) lpage--;
				mPullToRefreshScrollView.onRefreshComplete();
			}
	}
	
	//点赞操作
	private void requestPraise(String id){
		GetDataTask requestTask = null;
		// Clears the shared list, so the parameters of a list request are replaced here.
		param.clear();
		param.add(new BasicNameValuePair("ssId", SharedPreferencesHelper.getString(activity, 0, "ssId")));
		param.add(new BasicNameValuePair("id", id));
		// isPraise picks the endpoint; both tasks reply to the same Handler, which tells them
		// apart by arg1.
		switch (isPraise) {
		case 0:	 //点赞
			requestTask = new GetDataTask("https://www.app-server.example:8080/JIERIYUE/inPraise",handler,1);
			break;
		case 1:
			requestTask = new GetDataTask("https://www.app-server.example:8080/JIERIYUE/cancelPraise",handler,1);//取消点赞
			break;
		}
		requestTask.setParams(param,true);
		if(NetworkUitl.is_Network_Available(activity)){
			requestTask.execute();
			isPraiseRequest = 1;
		}else
			showToast("未能连接到服务器，请检查网络");
	}
	
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	
	private void showToast(String msg){
        // Uses the application context, so the toast does not depend on the fragment still being
        // attached.
        ToastHandler.showViewLongToastText(AppApplication.getInstance(), msg);
	}
	
	
	//从SharedPreference取设置的字符串值
	private String getSharePrefrenceSettingString(String key) {
		// Reads string preference key from preference file 0 through the attached activity.
		return SharedPreferencesHelper.getString(activity, 0, key);
	}
	
}
