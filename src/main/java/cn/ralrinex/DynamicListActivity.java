/*
 * Shows a pull-to-refresh feed of posts, either for one theme with a header card of theme stats,
 * or for one person, chosen by the "isPersonal" extra. initData draws any cached theme JSON, then
 * autoRefreshing calls getDataForRequest, which runs a GetDataTask whose reply comes back to the
 * main-thread handler tagged by msg.arg1. The handler parses the JSON, and createAddView inflates
 * one card per post into dynamicListLayout. In theme mode the header card is child 0, so every
 * post index shifts by one; onActivityResult, praiseViewChange and the card click handlers all
 * account for this. Paging state (lpage, totalpage, ismUp) and the request tag field sex are
 * shared between the pull listener, the handler and the request builders.
 */
package cn.ralrinex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.dao.DynamicDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.ImageHelper;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.tool.TimeUtil;
import cn.ralrinex.view.RoundImageView;
import cn.jpush.android.api.JPushInterface;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles its own release and back buttons as the OnClickListener; the per-post listeners are
 * anonymous classes built in createAddView.
 */
public class DynamicListActivity extends SwipeBackActivity implements
		OnClickListener {

	// 2、页面初始化控件
	private LinearLayout dynamicListLayout;
	/**
	 * logoimg is reassigned each time createTypeView inflates a header card.
	 */
	private ImageView releaseBtn, logoimg;
	private TextView title, back, progressBar;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private TextView loadingTextView;

	/**
	 * Header-card text views, assigned only by createTypeView, so they stay null in personal mode;
	 * setTypeData is reached only through getTypeDataRequest, which the handler calls only from
	 * the theme-list branches.
	 */
	private TextView themeCount, manCount, instruction;

	// 4、结构体、其他初始化
	private final static int NEW_DYNAMIC = 1;
	/**
	 * Request code for DynamicDetailActivity; its result carries the post's list index plus praise
	 * and comment changes.
	 */
	private final static int DETAIL_PAGE = 2;
	/**
	 * Used as a result code, not a request code: a result with this value is treated as an upload
	 * progress report and shown in progressBar.
	 */
	private final static int PROGRESS_BAR = 3;
	private Handler handler;
	private Bundle bundle;
	/**
	 * screenWidth is the window width minus 150, and imageWidth is a third of it. On a 1080-wide
	 * window these are 930 and 310, the square size of each thumbnail when a post has more than
	 * one image.
	 */
	private int screenWidth = 0, imageWidth = 0;
	/**
	 * lpage is the page last requested, starting at 1; totalpage comes from each successful list
	 * reply and bounds pull-up paging.
	 */
	private int lpage = 1, totalpage = 1;
	/**
	 * param is shared by getDataForRequest and requestPraise, and each clears it before filling
	 * it; typeParam is kept separate for the theme-info request.
	 */
	private ArrayList<BasicNameValuePair> param;
	private ArrayList<BasicNameValuePair> typeParam;
	/**
	 * sex holds the tag of the request in flight: 0, 1 or 2 for the theme list by gender setting,
	 * 3 for praise, 4 for a person's list, 10 for theme info. The handler overwrites it with
	 * msg.arg1 before branching.
	 */
	private int sex = 0, typeRequest = 0;
	/**
	 * Chooses the endpoint in requestPraise: 0 adds a praise and 1 cancels one. The praise tap
	 * handler sets it just before the call.
	 */
	private int isPraise = 0;
	/**
	 * True while the running load is a pull-up for the next page; createAddView then appends
	 * instead of clearing, and failures roll lpage back.
	 */
	private boolean ismUp = false;
	/**
	 * The user's own head image name, compared with each entry of a post's zanHeadList to detect
	 * posts the user has already praised.
	 */
	private String myhead;
	private DynamicDao dynamicDao;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	protected DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dynamic_list_activity);
		// Every later step reads "isPersonal", "themeContent" and the header fields from this
		// bundle.
		bundle = getIntent().getExtras();
		// Order matters: initData uses the views found by initView, and the handler must exist
		// before autoRefreshing starts a request that reports back to it.
		initView();
		initHandle();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with the JPushInterface.onPause call below, as JPush expects for each activity.
		JPushInterface.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
	}

	@Override
	protected void initView() {
		dynamicListLayout = (LinearLayout) findViewById(R.id.dynamic_list_layout);
		releaseBtn = (ImageView) findViewById(R.id.release_btn);
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		progressBar = (TextView) findViewById(R.id.progress_bar);
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_dynamic_list);
		loadingTextView = (TextView) findViewById(R.id.loading_tips);
	}

	@Override
	protected void initData() {
		releaseBtn.setOnClickListener(this);
		back.setOnClickListener(this);
		dynamicDao = new DynamicDao(this);
		options = Options.getListOptions();
		param = new ArrayList<BasicNameValuePair>();
		typeParam = new ArrayList<BasicNameValuePair>();
		myhead = getSharedPerefrenceString("head");
		screenWidth = BaseTools.getWindowsWidth(this) - 150;
		imageWidth = screenWidth / 3;
		// The theme name is also the cache key in DynamicDao and is sent as the "role" parameter
		// of list requests.
		title.setText(bundle.getString("themeContent"));
		// set pull view
		mPullToRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");// 刚下拉时，显示的提示
		mPullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				"正在刷新，请稍候...");// 刷新时
		mPullToRefreshScrollView.getLoadingLayoutProxy()
				.setReleaseLabel("释放刷新");// 下来达到一定距离时，显示的提示
		// BOTH enables pull-down to reload page 1 and pull-up to load the next page.
		mPullToRefreshScrollView.setMode(Mode.BOTH);
		setPullToRefreshListener();
		// Resets paging so the first load replaces the content instead of appending to it.
		ismUp = false;
		lpage = 1;
		// Theme mode shows the header card first, then any cached list for this theme, so the
		// screen fills before the network reply. A cached value of "0" is treated as no cache.
		if (!bundle.getBoolean("isPersonal")) { // from index activity into
												// dynamic list
			// create type ViewItem
			String jsons = dynamicDao.getDynamicTypeList(bundle
					.getString("themeContent"));
			View view = createTypeView(bundle.getString("url"),
					bundle.getString("themeCount"),
					bundle.getString("manCount"), bundle.getString("info"));
			// The header becomes child 0, which is the source of the +1 offset used in
			// onActivityResult and praiseViewChange.
			dynamicListLayout.addView(view);
			if (!jsons.equals("0")) {
				loadingTextView.setVisibility(View.GONE);
				createAddView(jsons);
			}

		} else {// from personal information into self dynamic reply
			// A personal list has no header and no release button, so post indices equal child
			// indices.
			releaseBtn.setVisibility(View.GONE);
		}
		// Always followed by a network refresh, whose reply replaces the cached cards.
		autoRefreshing();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Opens CreateNewDynamic for a result, passing the theme as "type".
		case R.id.release_btn:
			Bundle dataBundle = new Bundle();
			dataBundle.putString("type", bundle.getString("themeContent"));
			CallBackAction.callSetResultActivity(this,
					CreateNewDynamic.class, dataBundle, NEW_DYNAMIC);
			break;
		case R.id.back:
			onBackPressed();
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled results are ignored. Progress reports (result code 3) go to the else branch,
		// and all other results go through the request-code switch. Any exception, such as missing
		// extras, is swallowed.
		if (resultCode != RESULT_CANCELED && resultCode != PROGRESS_BAR) {
			try {
				switch (requestCode) {
				case DETAIL_PAGE:
					Bundle bundles = data.getExtras();
					// Result code 1 from the detail page means the post was deleted. Its index is
					// shifted past the header in theme mode: index "2" removes child 3 in theme
					// mode and child 2 in personal mode.
					if (resultCode == 1) {// 帖子已删除
						dynamicListLayout.removeViewAt(Integer.parseInt(bundles.getString("index"))
								+ (bundle.getBoolean("isPersonal") ? 0 : 1));
						break;
					}
					// praiseChange 1 or 2 replays a praise tap on the card; 0 only refreshes the
					// reply badge.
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
					}
					break;
				case NEW_DYNAMIC:
					Bundle dataBundle = data.getExtras();
					// Reloads only when the new post was filed under this theme; the toast shows
					// either way.
					if (bundle.getString("themeContent").equals(
							dataBundle.getString("themeContent"))) {
						autoRefreshing();
					}
					showToast("已发布");
					break;
				}
			} catch (Exception e) {
			}
		} else {
			try {
				// Progress text is shown as received, and the view hides only when the text equals
				// the final 100% string exactly.
				if (resultCode == PROGRESS_BAR) {
					Bundle progressValue = data.getExtras();
					progressBar.setVisibility(View.VISIBLE);
					progressBar.setText(progressValue.getString("progress"));
					if (progressValue.getString("progress").equals("完成发送100%...")) {
						progressBar.setVisibility(View.GONE);
						showToast("发送成功");
					}
				}
			} catch (Exception e) {
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * When has is nonzero, tapping the card's praise view toggles its count, colour and head
	 * strip, and also sends the matching praise or cancel request. The reply badge is restyled
	 * from "isSelf", and its count is set from "commentCount".
	 */
	private void praiseViewChange(int has, Bundle bundles) {
		int indexOfView;
		if (!bundle.getBoolean("isPersonal")) {
			indexOfView = Integer.parseInt(bundles.getString("index")) + 1;
		} else {
			indexOfView = Integer.parseInt(bundles.getString("index"));
		}
		// The lookup depends on the index sent by the card click, which is the child position
		// minus the header offset.
		View view = dynamicListLayout.getChildAt(indexOfView);
		TextView praiseNum = (TextView) view.findViewById(R.id.praise);
		TextView reply = (TextView) view.findViewById(R.id.reply);
		if (has != 0)// has praise
		{
			praiseNum.performClick();
		}
		if (bundles.getBoolean("isSelf")) {
			reply.setTextColor(getResources().getColor(R.color.white));
			reply.setBackgroundResource(R.drawable.num_reply_press);
		} else {
			reply.setTextColor(getResources().getColor(R.color.pi_item_line));
			reply.setBackgroundResource(R.drawable.num_reply);
		}
		reply.setText(bundles.getInt("commentCount") + "");
	}

	private void autoRefreshing() {
		mPullToRefreshScrollView.postDelayed(new Runnable() {

			@Override
			public void run() {
				// 自动刷新
				mPullToRefreshScrollView.setRefreshing(true);
				// setRefreshing 只显示刷新状态，不回调刷新监听
				ismUp = false;
				// Same reset as a pull-down: page 1 and not appending, so the reply replaces all
				// cards.
				lpage = 1;
				getDataForRequest();
			}
		}, 300);
	}

	private void initHandle() {
		// Bound to the main looper so replies can touch views. what 200 carries the reply JSON
		// string in obj and 404 means failure; arg1 is the tag the task was created with.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 200:
						String result = (String) msg.obj;
						// Copying the tag into sex means the branches below follow the reply's own
						// tag, not the request started last.
						sex = msg.arg1;
						org.json.JSONObject Info = new org.json.JSONObject(
								result);
						// Tag 10 is theme info for the header card; typeRequest is reset whatever
						// the code.
						if (sex == 10) {
							if (Info.getInt("code") == 200) {
								setTypeData(Info);
							} else {
								showToast("网络繁忙！ 错误代码：" + Info.getInt("code"));
							}
							typeRequest = 0;
						}
						// Tag 3 is a praise or cancel request. Success needs no UI change, because
						// the card was already updated on tap.
						if (sex == 3) {
							if (Info.getInt("code") != 200) {
								showToast("网络繁忙！ 错误代码：" + Info.getInt("code"));
							}
						} else if (sex == 4) {
							if (Info.getInt("code") == 200) {
								totalpage = StringHelper.getTotalPage(result);
								if (totalpage == 0) {
									loadingTextView.setVisibility(View.VISIBLE);
									loadingTextView.setText("对方暂无动态");
								} else {
									loadingTextView.setVisibility(View.GONE);
									createAddView(result);
								}
							} else if (Info.getInt("code") == 204) {
								loadingTextView.setVisibility(View.VISIBLE);
								loadingTextView.setText("对方暂无动态");
							} else {
								showToast("网络繁忙！ 错误代码：" + Info.getInt("code"));
							}
						} else if (sex == 0 || sex == 1 || sex == 2) {
							if (Info.getInt("code") == 200) {
								totalpage = StringHelper.getTotalPage(result);
								if (totalpage == 0) {
									getTypeDataRequest();
									removeListView(1);
									dynamicDao
											.deleteListBytype(bundle
													.getString("themeContent"));
									loadingTextView.setVisibility(View.VISIBLE);
									loadingTextView.setText("又是一个新的节日到来,赶紧发一个动态抢沙发吧");
								} else {
									loadingTextView.setVisibility(View.GONE);
									createAddView(result);
								}
								getTypeDataRequest();
							} else if (Info.getInt("code") == 204) {
								getTypeDataRequest();
								removeListView(1);
								dynamicDao.deleteListBytype(bundle
										.getString("themeContent"));
								loadingTextView.setVisibility(View.VISIBLE);
								loadingTextView.setText("又是一个新的节日到来,赶紧发一个动态抢沙发吧");
							} else {
								showToast("网络繁忙！ 错误代码：" + Info.getInt("code"));
							}
						}
						// Every 200 reply ends the pull spinner, including praise and theme-info
						// replies.
						mPullToRefreshScrollView.onRefreshComplete();
						break;
					case 404:
						// A failed page fetch during pull-up (list tags 0–2 or 4) undoes the
						// lpage++ from onPullUpToRefresh, so the next pull-up asks for the same
						// page. Praise and theme-info failures leave paging alone.
						if (ismUp && (msg.arg1 < 3 || msg.arg1 == 4)) {
							lpage--;
						}
						showToast("网络繁忙!");
						mPullToRefreshScrollView.onRefreshComplete();
						break;
					}
				} catch (JSONException e) {
					// A parse failure also stops the spinner, but unlike the 404 path it does not
					// roll lpage back.
					mPullToRefreshScrollView.onRefreshComplete();
					LogHelper.e("dynamic",
							"Jsonarray--Error----" + e.getMessage());
					e.printStackTrace();
				}
				super.handleMessage(msg);
			}
		};
	}

	/**
	 * Fills the header views from the theme-info fields count, manCount and profile. A missing
	 * field or unset view is only logged.
	 */
	private void setTypeData(org.json.JSONObject jsonObject) {
		try {
			themeCount.setText(jsonObject.get("count").toString());
			manCount.setText(jsonObject.get("manCount").toString());
			instruction.setText(jsonObject.getString("profile"));
		} catch (Exception e) {
			LogHelper.e("dynamic", "Jsonarray--Error----" + e.getMessage());
		}
	}

	/**
	 * from typelist request the participants and type's information
	 */
	private void getTypeDataRequest() {
		// The theme-info request is keyed by category = theme name, and its reply arrives as tag
		// 10.
		if (!typeParam.isEmpty()) {
			typeParam.clear();
		}
		if (NetworkUitl.is_Network_Available(this)) {
			typeParam.add(new BasicNameValuePair("category", bundle
					.getString("themeContent")));
			LogHelper.e("listType", "------------" + typeParam.toString());
			GetDataTask requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/getOneActivityCategory",
					handler, 10);
			typeRequest = 4;
			// sex is set before execute, so the tag is in place before any reply.
			sex = 10;
			requestTask.setParams(typeParam, true);
			// 启动
			requestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	private void setPullToRefreshListener() {
		mPullToRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-down always reloads from page 1 and replaces the list.
						ismUp = false;
						lpage = 1;
						getDataForRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-up advances only while pages remain. With totalpage 3 and lpage 3,
						// the toast shows and the spinner stops without a request.
						ismUp = true;
						if (lpage < totalpage) {
							lpage++;
							getDataForRequest();
						} else {
							showToast("已加载全部");
							mPullToRefreshScrollView.onRefreshComplete();
						}

					}
				});
	}

	/**
	 * Inflates the header card and keeps its count and info views in fields so setTypeData can
	 * refresh them later. url is appended to the category picture path for the logo.
	 */
	private View createTypeView(String url, String count, String mCount,
			String info) {
		View view = LayoutInflater.from(this).inflate(
				R.layout.dynamic_list_type_item, null);
		logoimg = (ImageView) view.findViewById(R.id.logo_img);
		themeCount = (TextView) view.findViewById(R.id.theme_count_text);
		manCount = (TextView) view.findViewById(R.id.man_count_text);
		instruction = (TextView) view.findViewById(R.id.info_text);
		imageLoader.displayImage(
				"https://app-server.example:8080/publicfile/picture/activitycategory/"
						+ url, logoimg, options);
		themeCount.setText(count);
		manCount.setText(mCount);
		instruction.setText(info);
		return view;
	}

	/**
	 * start 0 clears everything; any other start removes childCount - 1 views from it, which for
	 * start 1 is exactly the cards after the header. With 6 children, removeViews(1, 5) keeps only
	 * child 0.
	 */
	private void removeListView(int start) {
		if (dynamicListLayout.getChildCount() > 0) {
			if (start == 0) {
				dynamicListLayout.removeAllViews();
			} else {
				dynamicListLayout.removeViews(start,
						dynamicListLayout.getChildCount() - 1);
			}
		}
	}

	private void createAddView(String result) {
		// The "jsons" array holds the posts; the whole reply string is what gets cached.
		JSONArray dynamicArray = StringHelper.jsonResult(result, "jsons");
		// A fresh load replaces the list. Personal mode drops every child, while theme mode keeps
		// the header and rewrites the theme's cache with this reply, including the cached copy
		// drawn in initData. Pulled-up pages are only appended and never cached.
		if (!ismUp) {
			if (bundle.getBoolean("isPersonal")) {
				removeListView(0);
			} else {
				removeListView(1);
				dynamicDao.deleteListBytype(bundle.getString("themeContent"));
				dynamicDao.insertDynamicTypeList(result,
						bundle.getString("themeContent"));// store data
			}
		}
		int len = dynamicArray.length();
		for (int i = 0; i < len; i++) {
			// Heads of everyone who praised this post. It is sent to the detail page as a JSON
			// array and updated locally on each tap.
			final ArrayList<String> zanHeadList = new ArrayList<String>();
			// Thumbnail size for every image slot except a lone image.
			LayoutParams params = new LayoutParams(imageWidth, imageWidth);
			View view = LayoutInflater.from(this).inflate(
					R.layout.index_activity_item, null);
			ImageView imageView1 = (ImageView) view
					.findViewById(R.id.image1_content);
			ImageView imageView2 = (ImageView) view
					.findViewById(R.id.image2_content);
			ImageView imageView3 = (ImageView) view
					.findViewById(R.id.image3_content);
			ImageView imageView4 = (ImageView) view
					.findViewById(R.id.image4_content);
			ImageView imageView5 = (ImageView) view
					.findViewById(R.id.image5_content);
			ImageView imageView6 = (ImageView) view
					.findViewById(R.id.image6_content);
			final RelativeLayout itemLayout = (RelativeLayout) view
					.findViewById(R.id.item_layout);
			RelativeLayout ImageListLayout = (RelativeLayout) view
					.findViewById(R.id.image_list);
			RelativeLayout praiseLayout = (RelativeLayout) view
					.findViewById(R.id.praise_layout);
			final RoundImageView headImg = (RoundImageView) view
					.findViewById(R.id.headimg);
			final LinearLayout zanHeadListLayout = (LinearLayout) view
					.findViewById(R.id.zan_headimg);
			TextView identify = (TextView) view.findViewById(R.id.identify);
			TextView location = (TextView) view
					.findViewById(R.id.location_address);
			TextView actionTime = (TextView) view
					.findViewById(R.id.action_time);
			TextView content = (TextView) view.findViewById(R.id.text_content);
			TextView nickname = (TextView) view.findViewById(R.id.nickname);
			final TextView praiseFlag = (TextView) view
					.findViewById(R.id.praise_flag);
			final TextView praise = (TextView) view.findViewById(R.id.praise);
			final TextView ispraise = (TextView) view
					.findViewById(R.id.isPraise);
			final TextView reply = (TextView) view.findViewById(R.id.reply);
			// ispraise holds this card's own praise state as "0" or "1". The tap handler toggles
			// it, and the head loop below sets it to "1" if the user's head is found.
			ispraise.setText("0");
			try {
				final org.json.JSONObject info = dynamicArray.getJSONObject(i);
				// 1、身份、地址
				identify.setText(info.getString("role"));
				// A blank signatureLocation shows the city alone; otherwise the text is city, a
				// dot, then the signature location.
				if (info.getString("signatureLocation").trim().equals("")) {
					location.setText(info.getString("city"));
				} else {
					location.setText(info.getString("city") + "."
							+ info.getString("signatureLocation"));
				}
				// 3、设置内容
				nickname.setText(info.getString("name"));
				content.setText(info.getString("content"));
				praise.setText(info.get("praiseCount").toString());
				// The key "commmentCount" is read here and again in the card click handler; both
				// must match the reply's field name.
				reply.setText(info.get("commmentCount").toString());
				final ArrayList<String> dateTimes = new ArrayList<String>();
				// actiondatetime
				if (info.getBoolean("isReply")) {
					dateTimes
							.add((TimeUtil.perTimeformat(Long.parseLong(info
									.get("dateTime").toString())) + " 回复"));
				} else {
					dateTimes
							.add((TimeUtil.perTimeformat(Long.parseLong(info
									.get("dateTime").toString())) + " 发表"));
				}
				actionTime.setText(dateTimes.get(0));
				// 4、设置头像
				imageLoader.displayImage(
						"https://app-server.example:8080/publicfile/picture/head/"
								+ info.getString("headImage"), headImg, options);
				// aid is the post identifier for praise and praiser-list calls; id goes to the
				// detail and profile pages.
				final String aid = info.get("activityId").toString();
				final String id = info.get("id").toString();
				// Header offset captured for turning child positions into post indices at click
				// time.
				final int header = bundle.getBoolean("isPersonal") ? 0 : 1;
				// 5、设置点击效果
				itemLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						try {
							bundle.putString("id", id);
							bundle.putString("aid", aid);
							bundle.putString("name", info.getString("name"));
							bundle.putString("role", info.getString("role"));
							bundle.putString("address", info.getString("city"));
							bundle.putString("content",
									info.getString("content"));
							bundle.putString("sex", info.getString("sex"));
							bundle.putString("praiseCount",
									praise.getText().toString());
							bundle.putString("imageList",
									info.getJSONArray("imageList").toString());
							bundle.putString("zanhead",
									ListToJsonArray(zanHeadList));
							bundle.putString("actionTime", dateTimes.get(0));
							bundle.putString(
									"head",
									"https://app-server.example:8080/publicfile/picture/head/"
											+ info.getString("headImage"));
							bundle.putBoolean("isMycollection", false);
							bundle.putInt("commentCount",
									info.getInt("commmentCount"));
							bundle.putString("index",
									(dynamicListLayout.indexOfChild(itemLayout) - header) + "");
							bundle.putInt("classId", 0);
							CallBackAction.callSetResultActivity(
									DynamicListActivity.this,
									DynamicDetailActivity.class, bundle,
									DETAIL_PAGE);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				});
				// 6、zan head set
				praiseLayout.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the praise strip opens the praiser list when any head is shown;
						// otherwise it acts like tapping the card.
						if (zanHeadListLayout.getChildCount() > 0) {
							Bundle idBundle = new Bundle();
							idBundle.putString("aid", aid);
							idBundle.putBoolean("isparty", false);
							CallBackAction.callActivity(
									DynamicListActivity.this,
									PraiseListActivity.class, idBundle);
						} else {
							itemLayout.performClick();
						}
					}
				});
				reply.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						itemLayout.performClick();
					}
				});
				// 7、设置头像事件
				headImg.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id", id);
						bundle.putInt("result", 0);
						bundle.putString("jsons", "");
						// The item's "id" is compared with the stored "id" preference to choose
						// between the user's own profile page and another person's.
						if (id.equals(getSharedPerefrenceString("id"))) {
							CallBackAction.callActivity(
									DynamicListActivity.this,
									PersonalInfomationSelfActivity.class);
						} else {
							CallBackAction.callActivity(
									DynamicListActivity.this,
									PersonalInformation.class, bundle);
						}
					}
				});

				// 8、我赞
				praise.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Toggles the user's praise locally, then sends it. Adding raises the
						// count by 1, inserts the user's head at position 0, drops the last head
						// if 7 are already shown, and sets praiseFlag to 0. Removing lowers the
						// count by 1 and removes the head at praiseFlag if that index is still
						// within the strip.
						View zanheadView = LayoutInflater.from(
								DynamicListActivity.this).inflate(
								R.layout.zan_headimg, null);
						RoundImageView zanheadimg = (RoundImageView) zanheadView
								.findViewById(R.id.headimg);
						int i = 0;
						if (ispraise.getText().toString().equals("0")) {// 添加赞
							i = Integer.parseInt(praise.getText().toString()) + 1;
							ispraise.setText("1");
							// isPraise must be set before requestPraise reads it: 0 sends
							// inPraise.
							isPraise = 0;
							praise.setTextColor(getResources().getColor(
									R.color.white));
							praise.setBackgroundResource(R.drawable.num_praise_press);
							imageLoader.displayImage(
									"https://app-server.example:8080/publicfile/picture/head/"
											+ getSharedPerefrenceString("head"),
									zanheadimg, options);
							if (zanHeadListLayout.getChildCount() >= 7) {
								zanHeadListLayout
										.removeViewAt(zanHeadListLayout
												.getChildCount() - 1);
							}
							zanHeadListLayout.addView(zanheadView, 0);
							praiseFlag.setText("0");
							zanHeadList.add(myhead);
							requestPraise(aid);
						} else {
							i = Integer.parseInt(praise.getText().toString()) - 1;
							zanHeadList.remove(myhead);
							ispraise.setText("0");
							// 1 makes requestPraise send cancelPraise.
							isPraise = 1;
							praise.setBackgroundResource(R.drawable.num_praise);
							praise.setTextColor(getResources().getColor(
									R.color.pi_item_line));
							int zanCountIndex = zanHeadListLayout
									.getChildCount();
							// praiseFlag is the strip position of the user's head. A flag of 2
							// with 3 heads removes child 2, while a flag of 7 or more is skipped
							// because that head was never shown.
							if (Integer.parseInt(praiseFlag.getText()
									.toString()) < zanCountIndex
									&& !praiseFlag.getText().toString()
											.equals("")) {
								zanHeadListLayout.removeViewAt(Integer
										.parseInt(praiseFlag.getText()
												.toString()));
							}
							requestPraise(aid);
						}
						praise.setText(i + "");
					}
				});
				// zan headimg
				JSONArray zanHeadArray = info.getJSONArray("zanHeadList");
				int zanlen = zanHeadArray.length();
				if (zanlen > 0) {
					for (int j = 0; j < zanlen; j++) {
						View zanheadView = LayoutInflater.from(this).inflate(
								R.layout.zan_headimg, null);
						RoundImageView zanheadimg = (RoundImageView) zanheadView
								.findViewById(R.id.headimg);
						if (zanHeadArray.getString(j).equals(myhead)) {
							praiseFlag.setText(j + "");
							ispraise.setText("1");
							isPraise = 0;
							praise.setTextColor(getResources().getColor(
									R.color.white));
							praise.setBackgroundResource(R.drawable.num_praise_press);
						}
						zanHeadList.add(zanHeadArray.getString(j));
						imageLoader.displayImage(
								"https://app-server.example:8080/publicfile/picture/head/"
										+ zanHeadArray.getString(j), zanheadimg,
								options);
						if (zanHeadListLayout.getChildCount() < 7) {
							zanHeadListLayout.addView(zanheadView);// 追加
						}
					}
				}

				// 8、设置照片集合
				final JSONArray picArray = info.getJSONArray("imageList");
				final String[] imageURL = StringHelper.jsonArrayToStringArray(
						picArray, 0);
				int plen = picArray.length();
				if (plen > 0) {
					for (int j = 0; j < plen; j++) {
						// Slots depend on the image count. One image gets a half-window square
						// with centre crop. With four images, the third and fourth go into views 4
						// and 5, leaving view 3 hidden. Otherwise image j goes into view j+1, and
						// images past the sixth are not shown.
						switch (j) {
						case 0:
							if (plen == 1) {
								int imgW = BaseTools.getWindowsWidth(this) / 2;
								RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
										imgW, imgW);
								imageView1.setLayoutParams(lp);
								imageView1.setScaleType(ScaleType.CENTER_CROP);
							} else {
								imageView1.setLayoutParams(params);
							}
							imageView1.setVisibility(View.VISIBLE);
							imageLoader.displayImage(
									"https://app-server.example:8080/publicfile/picture/activity/"
											+ picArray.getString(j), imageView1,
									options);
							imageView1.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(
											DynamicListActivity.this, 0,
											imageURL, 0);
								}
							});
							break;
						case 1:
							imageView2.setLayoutParams(params);
							imageView2.setVisibility(View.VISIBLE);
							imageLoader.displayImage(
									"https://app-server.example:8080/publicfile/picture/activity/"
											+ picArray.getString(j), imageView2,
									options);
							imageView2.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(
											DynamicListActivity.this, 1,
											imageURL, 0);
								}
							});
							break;
						case 2:
							if (plen != 4) {
								imageView3.setLayoutParams(params);
								imageView3.setVisibility(View.VISIBLE);
								imageLoader.displayImage(
										"https://app-server.example:8080/publicfile/picture/activity/"
												+ picArray.getString(j), imageView3,
										options);
								imageView3
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												ImageHelper
														.imageBrowser(
																DynamicListActivity.this,
																2, imageURL, 0);
											}
										});
							} else {
								imageView4.setLayoutParams(params);
								imageView4.setVisibility(View.VISIBLE);
								imageLoader.displayImage(
										"https://app-server.example:8080/publicfile/picture/activity/"
												+ picArray.getString(j), imageView4,
										options);
								imageView4
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												ImageHelper
														.imageBrowser(
																DynamicListActivity.this,
																2, imageURL, 0);
											}
										});
							}
							break;
						case 3:
							if (plen != 4) {
								imageView4.setLayoutParams(params);
								imageView4.setVisibility(View.VISIBLE);
								imageLoader.displayImage(
										"https://app-server.example:8080/publicfile/picture/activity/"
												+ picArray.getString(j), imageView4,
										options);
								imageView4
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												ImageHelper
														.imageBrowser(
																DynamicListActivity.this,
																3, imageURL, 0);
											}
										});
							} else {
								imageView5.setLayoutParams(params);
								imageView5.setVisibility(View.VISIBLE);
								imageLoader.displayImage(
										"https://app-server.example:8080/publicfile/picture/activity/"
												+ picArray.getString(j), imageView5,
										options);
								imageView5
										.setOnClickListener(new OnClickListener() {
											@Override
											public void onClick(View v) {
												ImageHelper
														.imageBrowser(
																DynamicListActivity.this,
																3, imageURL, 0);
											}
										});
							}
							break;
						case 4:
							imageView5.setLayoutParams(params);
							imageView5.setVisibility(View.VISIBLE);
							imageLoader.displayImage(
									"https://app-server.example:8080/publicfile/picture/activity/"
											+ picArray.getString(j), imageView5,
									options);
							imageView5.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(
											DynamicListActivity.this, 4,
											imageURL, 0);
								}
							});
							break;
						case 5:
							imageView6.setLayoutParams(params);
							imageView6.setVisibility(View.VISIBLE);
							imageLoader.displayImage(
									"https://app-server.example:8080/publicfile/picture/activity/"
											+ picArray.getString(j), imageView6,
									options);
							imageView6.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									ImageHelper.imageBrowser(
											DynamicListActivity.this, 5,
											imageURL, 0);
								}
							});
							break;
						}
					}
				} else {
					// A post without images hides the whole image strip.
					ImageListLayout.setVisibility(View.GONE);
				}
				// "男" selects the boy background for the identity label; any other value gets the
				// girl background.
				if (info.getString("sex").equals("男")) {
					identify.setBackgroundResource(R.drawable.sex_boy_bg);
				} else {
					identify.setBackgroundResource(R.drawable.sex_girl_bg);
				}
				// commentStatus picks the pressed reply style, the same style praiseViewChange
				// applies when "isSelf" is true.
				if (info.getBoolean("commentStatus")) {
					reply.setTextColor(getResources().getColor(R.color.white));
					reply.setBackgroundResource(R.drawable.num_reply_press);
				} else {
					reply.setTextColor(getResources().getColor(
							R.color.pi_item_line));
					reply.setBackgroundResource(R.drawable.num_reply);
				}
			} catch (org.json.JSONException e) {
				LogHelper.e("DynamicFragment-createView",
						"Jsonarray--Error----" + e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				LogHelper.e("DynamicFragment-createView",
						"Jsonarray--Error----" + e.getMessage());
				e.printStackTrace();
			}
			dynamicListLayout.addView(view);
		}
	}

	// 字符串集合转为jsonarray
	private String ListToJsonArray(ArrayList<String> head) {
		// Returns "[]" for an empty list.
		JSONArray jsonArray = new JSONArray();
		if (head.size() > 0) {
			for (int i = 0; i < head.size(); i++) {
				jsonArray.put(head.get(i));
			}
		}
		return jsonArray.toString();
	}

	/**
	 * Builds and sends one page request for lpage. Personal mode always uses tag 4 with the
	 * person's id. Theme mode takes the tag from the saved "setting_sex" preference (0 all, 1 and
	 * 2 filter with sex "true" or "false") and sends the stored location with the theme as role.
	 */
	private void getDataForRequest() {
		if (!param.isEmpty()) {
			param.clear();
		}
		GetDataTask requestTask = null;
		param.add(new BasicNameValuePair("ssId",
				getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("page", lpage + ""));
		if (bundle.getBoolean("isPersonal")) {
			sex = 4;
			param.add(new BasicNameValuePair("id", bundle.getString("id")));
		} else {
			sex = getSharedPerefrenceInt("setting_sex");
			param.add(new BasicNameValuePair("locationX",
					getSharedPerefrenceString("location_X")));
			param.add(new BasicNameValuePair("locationY",
					getSharedPerefrenceString("location_Y")));
			param.add(new BasicNameValuePair("role", bundle
					.getString("themeContent")));
		}
		switch (sex) {
		case 0:// all
			requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/getActivityList",
					handler, sex);
			break;
		case 1:
			param.add(new BasicNameValuePair("sex", "true"));
			requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/getActivityListBySex",
					handler, sex);
			break;
		case 2:
			param.add(new BasicNameValuePair("sex", "false"));
			requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/getActivityListBySex",
					handler, sex);
			break;
		case 4:
			requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/getSomePeopleActivityList",
					handler, sex);
			break;
		}
		requestTask.setParams(param, true);
		// Without a network the task never runs. A pending pull-up page is rolled back and the
		// spinner stopped, as on the handler's 404 path.
		if (NetworkUitl.is_Network_Available(this)) {
			requestTask.execute();
		} else {
			if (ismUp) {
				lpage--;
			}
			showToast("未能连接到服务器，请检查网络");
			mPullToRefreshScrollView.onRefreshComplete();
		}
	}

	/**
	 * 请求点赞或取消点赞
	 * 
	 * @param id
	 */
	private void requestPraise(String id) {
		// Shares param with getDataForRequest, so clearing it here replaces whatever list
		// parameters were last set. The reply comes back as tag 3.
		GetDataTask requestTask = null;
		param.clear();
		param.add(new BasicNameValuePair("ssId",
				getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("id", id));
		switch (isPraise) {
		case 0:
			requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/inPraise", handler, 3);
			break;
		case 1:
			requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/cancelPraise",
					handler, 3);
			break;
		}
		requestTask.setParams(param, true);
		if (NetworkUitl.is_Network_Available(this)) {
			requestTask.execute();
			// sex becomes 3 only after execute, and only when the request is actually sent.
			sex = 3;
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}
}
