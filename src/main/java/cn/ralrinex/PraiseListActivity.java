/*
 * Shows the paged list of users who liked the item named by the "aid" extra, using one of two
 * endpoints chosen by the "isparty" extra. A delayed auto refresh, a pull-down or a pull-up each
 * calls getDataForRequest, which refills the shared param list and starts a GetDataTask bound to
 * handler. handler parses the reply on the main thread and passes it to addPraiseView, which
 * builds one row per user. lpage, totalpage and ismUp are shared by these paths: pull-up advances
 * lpage before requesting, and every failure rolls it back so the next pull-up retries the same
 * page.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.view.RoundImageView;
import cn.jpush.android.api.JPushInterface;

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
 * 点赞的人列表
 * 
 */
public class PraiseListActivity extends SwipeBackActivity implements
		View.OnClickListener {
	private TextView title, back, loadingTextView;
	private LinearLayout praiseListLayout;
	private ImageView btnImageView;
	PullToRefreshScrollView mPullToRefreshScrollView;
	
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	private Handler handler;
	/**
	 * Reused for every request; it is cleared and refilled with ssId, id and page before each task
	 * starts.
	 */
	private ArrayList<BasicNameValuePair> param;
	/**
	 * lpage is the page last requested and starts at 1; totalpage is updated from each successful
	 * reply and caps pull-up paging.
	 */
	private int lpage = 1, totalpage = 1;
	/**
	 * ismUp is true while a pull-up request is in flight, so its reply appends rows and its
	 * failure undoes the lpage increment; false means the reply replaces the list.
	 */
	private boolean ismUp = false, isParty;
	private String aid = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.praise_list_activity);
		// The launching intent must carry extras, since aid and isparty are read from them before
		// any view work.
		Bundle bundle = getIntent().getExtras();
		aid = bundle.getString("aid");
		isParty = bundle.getBoolean("isparty");
		// initView runs first because initData configures those views, and initHandler must exist
		// before initData schedules the first request that replies through it.
		initView();
		initHandler();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this); // jpush
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this); // jpush
	}

	@Override
	protected void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		loadingTextView = (TextView) findViewById(R.id.loading_tips);
		btnImageView = (ImageView) findViewById(R.id.release_btn);
		praiseListLayout = (LinearLayout) findViewById(R.id.praise_list_layout);
		mPullToRefreshScrollView = (PullToRefreshScrollView) findViewById(R.id.scroll_praise_list);
	}

	@Override
	protected void initData() {
		title.setText("点赞的人");
		back.setOnClickListener(this);
		imageLoader = ImageLoader.getInstance();
		options = Options.getListOptions();
		param = new ArrayList<>();
		btnImageView.setVisibility(View.GONE);
		mPullToRefreshScrollView.getLoadingLayoutProxy().setPullLabel("下拉刷新");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				"正在刷新，请稍候...");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setReleaseLabel("释放刷新");
		// BOTH enables the pull-down callback (reload page 1) and the pull-up callback (next
		// page).
		mPullToRefreshScrollView.setMode(PullToRefreshBase.Mode.BOTH);
		setPullToRefreshListener();
		autoPullRefresh();
	}

	/**
	 * 初始化 handler
	 */
	private void initHandler() {
		// Bound to the main looper so view updates from replies run on the UI thread, whatever
		// thread GetDataTask reports from.
		handler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					// what 200 carries the reply text in obj; its JSON code field then picks
					// between showing rows, the empty state for 204, or an error toast that
					// includes the code.
					case 200:
						JSONObject jsonObject = new JSONObject((String) msg.obj);
						if (jsonObject.getInt("code") == 200) {
							totalpage = StringHelper.getTotalPage((String) msg.obj);
							loadingTextView.setVisibility(View.GONE);
							addPraiseView((String) msg.obj);
						} else {
							if (jsonObject.getInt("code") == 204) {
								loadingTextView.setVisibility(View.VISIBLE);
								loadingTextView.setText("暂无点赞");
							} else {
								showToast("网络繁忙,请重新发送，错误代码："+ jsonObject.getInt("code"));
							}
						}

						// Every branch ends the refresh indicator, otherwise the pull header would
						// keep spinning.
						mPullToRefreshScrollView.onRefreshComplete();
						break;
					// A failed pull-up undoes its page increment, e.g. lpage goes from 2 to 3, the
					// request fails, and lpage is back at 2; on pull-down lpage simply stays 1.
					case 404:
						if (ismUp)
							lpage--;
						mPullToRefreshScrollView.onRefreshComplete();
						showToast("网络繁忙");
						break;
					default:
						break;
					}
				} catch (JSONException e) {
					mPullToRefreshScrollView.onRefreshComplete();
					showToast("网络繁忙");
					LogHelper.e(FeedbackActivity.class.getSimpleName(),
							"jsonError----feedback----" + e.getMessage());
				}

			}
		};
	}

	private void addPraiseView(final String obj) {
		// Only the initial load or a pull-down clears existing rows; a pull-up appends the new
		// page below them.
		JSONArray praiseArray = StringHelper.jsonResult(obj, "jsons");
		if (!ismUp)
			praiseListLayout.removeAllViews();
		// One try wraps the whole loop, so a bad field in item 3 keeps items 0 to 2 on screen and
		// drops the rest of that page.
		try {
			for (int i = 0, len = praiseArray.length(); i < len; i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.praise_list_item, null);
				RelativeLayout itemLayout = (RelativeLayout) view
						.findViewById(R.id.item_layout);
				RoundImageView headImage = (RoundImageView) view
						.findViewById(R.id.headimg);
				TextView role = (TextView) view.findViewById(R.id.role);
				TextView address = (TextView) view.findViewById(R.id.address);
				TextView jsonsInfo = (TextView) view.findViewById(R.id.jsons_info);
				ImageView fansStatus = (ImageView) view.findViewById(R.id.fans_status);

				final JSONObject info = praiseArray.getJSONObject(i);
				JSONArray head = info.getJSONArray("head");
				// The avatar address is a fixed base path plus the first entry of the item's head
				// array; an empty array throws and ends the loop.
				imageLoader.displayImage(
						"https://www.server.example:8080/publicfile/picture/head/"
								+ head.getString(0), headImage, options);
				role.setText(info.getString("name"));
				address.setText(info.getString("city"));
				jsonsInfo.setText(info.toString());
				itemLayout.setOnClickListener(new View.OnClickListener() {
					// Read when the listener object is created, so a missing id throws while rows
					// are built, not on click.
					String id = info.get("id").toString();

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("id", id);
						bundle.putInt("result", 0);
						bundle.putString("jsons", info.toString());
						// Opens PersonalInformation for a result with request code 0, passing the
						// id, result 0 and the raw item JSON.
						CallBackAction.callSetResultActivity(
								PraiseListActivity.this,
								PersonalInformation.class, bundle, 0);
					}
				});
				// fansStatus chooses which of the two follow icons the row shows.
				if (info.getBoolean("fansStatus"))
					fansStatus.setImageResource(R.drawable.friends_del);
				else
					fansStatus.setImageResource(R.drawable.friends_add);
				praiseListLayout.addView(view);
			}
		} catch (Exception e) {
			LogHelper.e("praise-createView",
					"Jsonarray--Error----" + e.getMessage());
		}
	}

	private void setPullToRefreshListener() {
		mPullToRefreshScrollView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ScrollView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						// Pull-down always restarts from page 1 and marks the coming reply as a
						// replacement.
						ismUp = false;
						lpage = 1;
						getDataForRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						ismUp = true;
						// Example: with lpage 3 and totalpage 3 no request is sent, so the header
						// is closed here because no reply will arrive to close it.
						if (lpage < totalpage) {
							++lpage;
							getDataForRequest();
						} else {
							showToast("已加载全部");
							mPullToRefreshScrollView.onRefreshComplete();
						}
					}
				});
	}

	private void getDataForRequest() {
		GetDataTask getDataTask;
		if (NetworkUitl.is_Network_Available(this)) {
			if (!param.isEmpty())
				param.clear();
			// ssId comes from shared preferences; page is the current lpage as text.
			param.add(new BasicNameValuePair("ssId",
					getSharedPerefrenceString("ssId")));
			param.add(new BasicNameValuePair("id", aid));
			param.add(new BasicNameValuePair("page", lpage + ""));
			if (isParty) {
				getDataTask = new GetDataTask(
						"https://www.server.example:8080/JIERIYUE/getPraiseListParty",
						handler);
			} else {
				getDataTask = new GetDataTask("https://www.server.example:8080/JIERIYUE/getActivityPraises", handler);
			}
			getDataTask.setParams(param, true);
			getDataTask.execute();
		} else {
			// Without a network no task starts, so the same rollback and refresh completion as the
			// 404 branch happen here.
			if (ismUp)
				lpage--;
			showToast("未能连接到服务器，请检查网络");
			mPullToRefreshScrollView.onRefreshComplete();
		}
	}

	/**
	 * 自动刷新
	 */
	private void autoPullRefresh() {

		// 自动下拉刷新
		mPullToRefreshScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Runs 300 ms after initData on the UI thread; since the listener is not invoked,
				// the request uses the initial lpage 1 and ismUp false.
				mPullToRefreshScrollView.setRefreshing(true);
				getDataForRequest();// setRefreshing 只显示刷新状态，不回调刷新监听
			}
		}, 300);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;

		default:
			break;
		}
	}
}
