/*
 * Shows a pull-to-refresh list of party items fetched page by page from the server, with the last
 * first-page response kept in a local cache and drawn before the network reply arrives.
 * onCreateView runs initView, initHandler and initData; initData draws the cache and then
 * schedules the first request. Each GetDataTask reports back to the main-thread handler, which
 * parses the reply and calls addActivityView to replace or append rows depending on ismUp. Like
 * toggles change the row at once and send a request through requestPraise. A result from the
 * detail screen replays a click on the row's praise text. Both request paths reuse the shared
 * param list and read the ismUp, lpage, totalpage and ispraise fields.
 */
package cn.ralrinex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralrinex.FeedbackActivity;
import cn.ralrinex.PraiseListActivity;
import cn.ralrinex.R;
import cn.ralrinex.StrategyDetailActivity;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.dao.DynamicDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.StringHelper;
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
 * 攻略fragment.
 */
public class StrategyFragment extends Fragment {

	/** The pull to refresh scroll view. */
	private PullToRefreshScrollView mPullToRefreshScrollView;

	/** The activity list layout. */
	private LinearLayout activityListLayout;

	/** The strategy tag count. */
	private ArrayList<String> strategyTagCount;

	/** The ismUp. */
	private boolean ismUp = false;

	/** The ispraise. */
	private int ispraise = 0;

	/** The strategy layout. */
	private View strategyLayout;

	/** The options. */
	private DisplayImageOptions options;

	/** The btn image view. */
	private ImageView btnImageView;

	/** The param. */
	private ArrayList<BasicNameValuePair> param;

	/** The dao. */
	private DynamicDao dynamicDao;

	/** The handler. */
	private Handler handler;

	/** The image loader. */
	private ImageLoader imageLoader;

	/** The context. */
	private Activity activity;

	/** The request code. */
	private int requestCode = 0;

	/** The lpage. */
	private int lpage = 1;

	/** The tag text. */
	private String tagText = "default";
	
	/** The Constant DETAIL_CODE. */
	private static final int DETAIL_CODE = 1;
	
	/** The totalpage. */
	private int totalpage = 1;
	
	/** The loading text view. */
	private TextView loadingTextView;

	/**
	 * The text is stored under the "msg" argument key, and onCreate copies it into tagText;
	 * without arguments tagText stays "default".
	 */
	public static StrategyFragment newInstance(String msg) {
		StrategyFragment strategyFragment = new StrategyFragment();
		Bundle bundle = new Bundle();
		bundle.putString("msg", msg);
		strategyFragment.setArguments(bundle);
		return strategyFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();// 得到传递过来的数据Bundle
		if (bundle != null) {
			tagText = bundle.getString("msg");
		}
	}

	@Override
	public void onAttach(Activity activity) {
		// The activity is captured here because onAttach runs before onCreateView, where
		// initHandler needs its main looper and initData needs it for the DAO and for preference
		// lookups.
		this.activity = activity;
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The order matters: initView must look up the views before initData configures them, and
		// the handler must exist before any request can be started.
		initView();
		initHandler();
		initData();
		return strategyLayout;
	}

	/**
	 * Inits the view.
	 */
	private void initView() {
		strategyLayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.strategy_fragment, null);
		mPullToRefreshScrollView = (PullToRefreshScrollView) strategyLayout
				.findViewById(R.id.scroll_activity_list);
		activityListLayout = (LinearLayout) strategyLayout
				.findViewById(R.id.activity_list_layout);		
		loadingTextView = (TextView) strategyLayout.findViewById(R.id.loading_tips);
		btnImageView = (ImageView) strategyLayout.findViewById(R.id.release_btn);

	}

	/**
	 * Inits the data.
	 */
	private void initData() {
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		dynamicDao = new DynamicDao(activity);
		strategyTagCount = new ArrayList<String>();
		param = new ArrayList<BasicNameValuePair>();

		// The release button in this layout is always hidden for this list.
		btnImageView.setVisibility(View.GONE);

		loadingTextView.setText("正在加载...");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				"正在刷新，请稍候...");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		// The last-updated label is reused to show the stored "citys" preference rather than a
		// time.
		mPullToRefreshScrollView
				.getLoadingLayoutProxy()
				.setLastUpdatedLabel(
						"当前定位：" + getSharedPreferenceString("citys"));
		// BOTH enables pull-down, which reloads page 1, and pull-up, which loads the next page.
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		setPullToRefreshListener();
		
		 // Starting in replace mode on page 1 makes addActivityView treat the cached JSON as a
		 // full list.
		 ismUp = false;
		 lpage = 1;
		//取本地缓存
		String jsons = dynamicDao.getDynamicTypeList("activity");
		// The DAO's "0" result is treated as "no cache", which only shows the loading tip.
		// Otherwise the cached JSON is drawn, and because ismUp is false it is deleted and stored
		// again unchanged.
		if(jsons.equals("0")){
			loadingTextView.setVisibility(View.VISIBLE);
			loadingTextView.setText("正在加载...");
		}else{
			addActivityView(jsons);
		}
		
		autoPullRefresh();
	}
	
	/**
	 * Auto pull refresh.
	 */
	private void autoPullRefresh(){
		 // The refresh is posted to run 300 ms later on the view's message queue, so the spinner
		 // and the request start after the view is set up.
		 mPullToRefreshScrollView.postDelayed(new Runnable() {
	            @Override
	            public void run() {
	            	// 自动刷新
	            	mPullToRefreshScrollView.setRefreshing(true);
	            	getDataForRequest();// setRefreshing 只显示刷新状态，不回调刷新监听
	            }
	        }, 300);
	}

	/**
	 * Inits the handler.
	 */
	private void initHandler() {
		// Binding to the main looper lets the task replies update views directly.
		handler = new Handler(activity.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {

				try {
					switch (msg.what) {
					// what 200 carries the reply body in obj and the request kind in arg1 (1 =
					// page list, 2 = like or unlike). The list reply's code field chooses between
					// rendering (200), the "no activities" tip (204) and an error toast.
					case 200:
						requestCode = msg.arg1;
						JSONObject jsonObject = new JSONObject((String) msg.obj);
						switch (requestCode) {
						case 1:// 攻略请求返回
							if (jsonObject.getInt("code") == 200) {
								totalpage = StringHelper.getTotalPage((String) msg.obj);
								loadingTextView.setVisibility(View.GONE);
								addActivityView((String) msg.obj);
							} else {
								if(jsonObject.getInt("code") == 204){
									loadingTextView.setVisibility(View.VISIBLE);
									loadingTextView.setText("暂无活动，请持续关注...");
								} else {
									showToast("网络繁忙,请重新发送，错误代码："
											+ jsonObject.getInt("code"));
								}
							}
							break;
						case 2:// 点赞返回
							if (jsonObject.getInt("code") != 200) {
								showToast("网络繁忙,请重新发送，错误代码："
										+ jsonObject.getInt("code"));
							}
							break;
						default:
							break;
						}
						
						// The refresh indicator is stopped for every successful reply, including
						// like replies that were not tied to a refresh.
						mPullToRefreshScrollView.onRefreshComplete();
						break;
						
					// When a page request fails during pull-up, the page number goes back so the
					// next pull-up asks for the same page again; for example, lpage goes from 3
					// back to 2.
					case 404:
						if (msg.arg1 == 1 && ismUp) {
							lpage--;
						}
						mPullToRefreshScrollView.onRefreshComplete();
						showToast("网络繁忙");
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					mPullToRefreshScrollView.onRefreshComplete();
					showToast("网络繁忙");
					LogHelper.e(FeedbackActivity.class.getSimpleName(),"jsonError----feedback----" + e.getMessage());
				}
			};
		};
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		LogHelper.e("strategy------------", "" + requestCode + "========" + resultCode);
		// A resultCode of 0 equals Activity.RESULT_CANCELED, so nothing is read from data, which
		// is only used below.
		if (resultCode == 0) {
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		switch (requestCode) {
		case DETAIL_CODE:
			Bundle bundle = data.getExtras();
			LogHelper.e("strategy------------", "========" + bundle.getInt("praiseChange"));
			// An absent praiseChange key reads as 0, which leaves the row untouched; values 1 and
			// 2 both lead to the same replayed click.
			switch (bundle.getInt("praiseChange")) {
			case 1:// A 未赞v B赞 ，A 赞  B赞   
				praiseViewChange(1, bundle);
				break; 
			case 2:// A 未赞v B未赞 ，A取消赞  B取消赞
				praiseViewChange(2, bundle);
				break;
			case 0:// A 无操作  B 赞
				praiseViewChange(0, bundle);
				break;
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Praise view change.
	 *
	 * @param flag the flag
	 * @param bundle the bundle
	 */
	private void praiseViewChange(int flag, Bundle bundle){
		// The row is found by the "index" string that addActivityView stored when it built the
		// row. Clicking its praise text toggles the like again and sends another request. The
		// index only matches the right row if the list was not rebuilt while the detail screen was
		// open.
		if(flag!=0){
			TextView praiseText = (TextView) activityListLayout.getChildAt(Integer.parseInt(bundle.getString("index"))).findViewById(R.id.praise);	
			praiseText.performClick();
		}
	}
	
	/**
	 * 下拉刷新监听.
	 */
	private void setPullToRefreshListener() {
		// 刷新监听
		mPullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {
					// 下拉
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						ismUp = false;
						lpage = 1;
						getDataForRequest();
					}

					// 上拉
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-up loads only while pages remain: with totalpage 3, lpage 2 becomes
						// 3 and is requested, while lpage 3 shows "loaded all" and ends the
						// refresh.
						ismUp = true;
						if(lpage<totalpage){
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
	 * Gets the data for request.
	 */
	private void getDataForRequest() {
		// The same param list is shared with requestPraise, so it is emptied before each request
		// is built.
		if (!param.isEmpty()) {
			param.clear();
		}
		// Without a network, the increment made by pull-up is undone so the page number still
		// matches what is shown.
		if (NetworkUitl.is_Network_Available(activity)) {
			param.add(new BasicNameValuePair("page", "" + lpage));
			// The request kind 1 is what the handler later reads from arg1 to route the reply to
			// list rendering.
			GetDataTask getDataTask = new GetDataTask("https://api.festival.example:8080/JIERIYUE/getPartyList", handler, 1);
			getDataTask.setParams(param, true);
			requestCode = 1;
			getDataTask.execute(new Void[0]);
		} else {
			if (ismUp) {
				lpage--;
			}
			showToast("未能连接到服务器，请检查网络");
			mPullToRefreshScrollView.onRefreshComplete();
		}

	}

	/**
	 * add item view.
	 *
	 * @param jsons the jsons
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void addActivityView(String jsons) {

		// The item objects are taken from the "jsons" key of the reply.
		JSONArray jsonArray = StringHelper.jsonResult(jsons, "jsons");

		// Only non-paged loads replace the list and the cache, so the cache always holds the
		// latest first-page response; appended pages are shown but never cached.
		if (!ismUp) { // 若没有翻页加载
			strategyTagCount.clear();
			activityListLayout.removeAllViews();
			dynamicDao.deleteListBytype("activity");
			dynamicDao.insertDynamicTypeList(jsons, "activity");
		}

		try {

			for (int i = 0; i < jsonArray.length(); i++) {

				final ArrayList<String> zanHeadList = new ArrayList<String>();
				// The current child count is the position this row will take when it is appended
				// at the end of the loop. The detail screen and praiseViewChange use it as the row
				// index.
				final int index=activityListLayout.getChildCount();
				
				LayoutInflater layoutInflater = LayoutInflater.from(activity);
				View view = layoutInflater.inflate(R.layout.activity_item,
						null);
				
				RelativeLayout itemLayout = (RelativeLayout) view
						.findViewById(R.id.item_layout);
				
				ImageView aimg = (ImageView) view.findViewById(R.id.a_image);
				
				TextView type = (TextView) view
						.findViewById(R.id.type_text);
				
				TextView title = (TextView) view.findViewById(R.id.title);
				
				TextView manCount = (TextView) view
						.findViewById(R.id.manCount);
				
				TextView address = (TextView) view
						.findViewById(R.id.address_content);
				
				TextView timeText = (TextView) view
						.findViewById(R.id.time_content);
				
				RelativeLayout praiseLayout = (RelativeLayout) view.findViewById(R.id.zan_layout);
				TextView content = (TextView) view
						.findViewById(R.id.content);
				
				final TextView praise = (TextView) view.findViewById(R.id.praise);
				final TextView isPraise = (TextView) view.findViewById(R.id.isPraise);
				final TextView praiseFlag = (TextView) view.findViewById(R.id.praise_flag);
				final LinearLayout zanListLayout = (LinearLayout) view.findViewById(R.id.zan_headimg);
				// isPraise holds the row's liked state as "0" or "1", and praiseFlag holds the
				// position of the user's own head in the head strip.
				isPraise.setText("0");
				strategyTagCount.add(i + "");
				
				final JSONObject info = jsonArray.getJSONObject(i);
				 
				// Only the first picture is shown. A missing field throws a JSONException that
				// ends the loop, but rows added before it stay on screen.
				final String url = info.getJSONArray("picUrl").getString(0);
				String typeString = info.getString("type");
				String titleString = info.getString("title");
				String manCountString = info.get("applicantssize").toString();
				String timeString = info.getString("beginTime");
				String endtimeString = info.getString("endTime");
				String contentString = info.getString("content");
				String addressString = info.getString("location");
				
				imageLoader.displayImage("https://api.festival.example:8080/publicfile/picture/party/" + url, aimg, options);
				type.setText(typeString);
				title.setText(titleString);
				manCount.setText(manCountString);
				timeText.setText(timeString+" 至 "+endtimeString);
				address.setText(addressString);
				content.setText(contentString);

				final String id = info.get("id").toString();
				final String myhead = getSharedPreferenceString("head");
				
				// The type badge alternates red and yellow by position within this batch. The
				// chosen drawable id is also handed to the detail screen.
				int type_bg = 0;
				if (i % 2 == 0) {
					type.setBackgroundResource(R.drawable.strategy_type_red);
					type_bg= R.drawable.strategy_type_red;
				} else {
					type.setBackgroundResource(R.drawable.strategy_type_yellow);
					type_bg = R.drawable.strategy_type_yellow;
				}
				
				
				// If any liker heads are shown, a tap opens the liker list for this party; with
				// none, it behaves like a tap on the item.
				praiseLayout.setOnClickListener(new View.OnClickListener() {//点赞布局点击
					
					@Override
					public void onClick(View v) {
						if(zanListLayout.getChildCount()>0){
							Bundle bundle = new Bundle();
							bundle.putString("aid",id);
							bundle.putBoolean("isparty",true);
							CallBackAction.callActivity(activity, PraiseListActivity.class, bundle);
						}else{
							itemLayout.performClick();
						}
					}
				});
				
				final int type_bgz = type_bg;

				// The item JSON, the current count text, the row index, the badge background and
				// the liker heads are passed to the detail screen. It is started with DETAIL_CODE
				// so onActivityResult can apply like changes made there.
				itemLayout.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("jsonObject", info.toString());
						bundle.putString("praiseCount", praise.getText().toString());
						bundle.putString("index", index+"");
						bundle.putInt("typebg", type_bgz);
						bundle.putString("zanhead",ListToJsonArray(zanHeadList));
						Intent intent = new Intent(activity,
								StrategyDetailActivity.class);
						intent.putExtras(bundle);
						startActivityForResult(intent, DETAIL_CODE);
					}
				});

				praise.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int praiseCount = 0;
						
						View zanheadView =  LayoutInflater.from(activity).inflate(R.layout.zan_headimg,
								null);
						RoundImageView zanheadimg = (RoundImageView) zanheadView.findViewById(R.id.headimg);
						// Liking adds 1 to the count, sets ispraise to 0 so requestPraise picks
						// the like endpoint, and puts the user's head first. At most 7 heads are
						// kept: with 7 already shown, the last one is removed first. praiseFlag
						// becomes 0 because the own head is now at the front.
						if(isPraise.getText().toString().equals("0")){
							praiseCount = Integer.parseInt(praise.getText().toString()) + 1;
							isPraise.setText("1");
							ispraise = 0;
							praise.setTextColor(getResources().getColor(R.color.white));
							praise.setBackgroundResource(R.drawable.num_praise_press);
							imageLoader.displayImage("https://api.festival.example:8080/publicfile/picture/head/" + getSharedPreferenceString("head"),zanheadimg, options);
							
							if(zanListLayout.getChildCount()>=7){
								zanListLayout.removeViewAt(zanListLayout.getChildCount()-1);
							}
							zanListLayout.addView(zanheadView,0);
							praiseFlag.setText("0");
							zanHeadList.add(myhead);
							requestPraise(id);
						}else{
							// Unliking sets ispraise to 1 for the cancel endpoint and removes the
							// shown head at praiseFlag only if that position exists. For example,
							// flag "3" with 7 children removes child 3, while flag "9" or an empty
							// flag removes nothing.
							praiseCount = Integer.parseInt(praise.getText().toString()) - 1;
							zanHeadList.remove(myhead);
							isPraise.setText("0");
							ispraise = 1;
							praise.setBackgroundResource(R.drawable.num_praise);
							praise.setTextColor(getResources().getColor(R.color.pi_item_line));
							// 仅移除实际显示出来的头像
							if(!praiseFlag.getText().toString().equals("")&&Integer.parseInt(praiseFlag.getText().toString())<zanListLayout.getChildCount()){
								zanListLayout.removeViewAt(Integer.parseInt(praiseFlag.getText().toString()));
							}							
							requestPraise(id);
						}
						praise.setText(praiseCount+"");
					}
				});
				
				// The starting count is the number of liker heads, and only the first 7 are drawn.
				// If the user's head is among them, its position j is saved in praiseFlag and the
				// row starts as liked; a j of 7 or more points past the drawn heads.
				JSONArray zanHeadArray = info.getJSONArray("praiseHeadList");
				praise.setText(zanHeadArray.length()+"");
				if(zanHeadArray.length()>0){
					for(int j=0;j<zanHeadArray.length();j++){
						View zanheadView =  LayoutInflater.from(activity).inflate(R.layout.zan_headimg,
								null);
						RoundImageView zanheadimg = (RoundImageView) zanheadView.findViewById(R.id.headimg);
						if(zanHeadArray.getString(j).equals(myhead)){
							praiseFlag.setText(""+j);
							isPraise.setText("1");
							ispraise = 0;
							praise.setTextColor(getResources().getColor(R.color.white));
							praise.setBackgroundResource(R.drawable.num_praise_press);
						}
						zanHeadList.add(zanHeadArray.getString(j));
						imageLoader.displayImage("https://api.festival.example:8080/publicfile/picture/head/"+zanHeadArray.getString(j), zanheadimg, options);
						if(zanListLayout.getChildCount()<7)
						zanListLayout.addView(zanheadView);
					}
				}
			
				
				activityListLayout.addView(view);

			}
		} catch (JSONException e) {
			LogHelper.e("addActivityView",
					"jsons-------" + e.getMessage());
		}
	}

	/**
	 * List to json array.
	 *
	 * @param head the head
	 * @return the string
	 */
	private String ListToJsonArray(ArrayList<String> head) {
		// Copies the heads in order; an empty list gives "[]".
		JSONArray jsonArray = new JSONArray();
		if (head.size() > 0) {
			for (int i = 0; i < head.size(); i++) {
				jsonArray.put(head.get(i));
			}
		}
		return jsonArray.toString();
	}

	/**
	 * 请求点赞.
	 */
	private void requestPraise(String id) {
		// The endpoint is chosen by the ispraise field, which the praise click handler sets just
		// before calling here. The stored "ssId" preference and the party id are sent, and the
		// reply comes back as request kind 2.
		if (!param.isEmpty()) {
			param.clear();
		}
		if (NetworkUitl.is_Network_Available(activity)) {
			param.add(new BasicNameValuePair("ssId", getSharedPreferenceString("ssId")));
			param.add(new BasicNameValuePair("id",id));
			GetDataTask requestTask = null;
			switch (ispraise) {
			case 0:// 赞
				requestTask = new GetDataTask("https://api.festival.example:8080/JIERIYUE/inPraiseParty",
						handler, 2);
				break;
			case 1:// 取消赞
				requestTask = new GetDataTask("https://api.festival.example:8080/JIERIYUE/cancelPraiseParty",
						handler, 2);
				break;
			}
			requestTask.setParams(param, true);
			requestTask.execute(new Void[0]);
			// The handler also sets requestCode from arg1 when the reply arrives.
			requestCode = 2;
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}

	/**
	 * Show toast.
	 *
	 * @param msg the msg
	 */
	private void showToast(String msg) {
		// The application context is used, so a toast can be shown even when this fragment is no
		// longer attached.
		ToastHandler.showViewLongToastText(AppApplication.getInstance(),msg);
	}
	
	/**
	 * 读取全局变量.
	 *
	 * @param str the str
	 * @return the shared preference string
	 */
	private String getSharedPreferenceString(String str) {
		// Used for the "head", "citys" and "ssId" values, all read through the helper with mode 0.
		return SharedPreferencesHelper.getString(activity, 0, str);
	}

}
