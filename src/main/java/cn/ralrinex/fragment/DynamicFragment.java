/*
 * Shows a list of activity categories in a pull-to-refresh scroll view, filled either from a
 * locally stored JSON copy or from a network request. onCreateView inflates the layout, builds a
 * main-looper Handler and wires the refresh listener, but nothing loads until setUserVisibleHint
 * first reports the page visible. At that point notificationGetData renders the stored JSON or,
 * when the store returns "0", starts an automatic refresh. A GetDataTask posts its outcome to the
 * handler, which on success redraws the rows and replaces the stored copy, and every path ends the
 * refresh animation.
 */
package cn.ralrinex.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralrinex.DynamicListActivity;
import cn.ralrinex.R;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.dao.DynamicDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.tool.ToastHandler;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFragment extends Fragment implements OnClickListener {

	/**
	 * Built in initHandle on the activity's main looper, so GetDataTask results are handled on the
	 * UI thread where the views may be touched.
	 */
	private Handler handler;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private LinearLayout dynamicListLayout;
	/**
	 * Set in onAttach and used for the DAO, row inflation, the network check and the handler's
	 * looper, so it must be set before onCreateView runs.
	 */
	public Activity activity;
	private View dynamicLayout;
	private String tagText = "default";
	/**
	 * 1 until the first visible load has run, then 0 for the rest of this instance's life.
	 */
	private int theFirstFlag = 1;
	protected DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private DynamicDao dynamicDao;
	/**
	 * The text is stored under the "msg" argument and read back into tagText in onCreate.
	 */
	public static DynamicFragment newInstance(String text) {
		DynamicFragment newFragment = new DynamicFragment();
		Bundle bundle = new Bundle();
		bundle.putString("msg", text);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		// Null arguments fall back to "default"; a bundle without "msg" yields null instead.
		tagText = bundle != null ? bundle.getString("msg") : "default";
	}

	public void onAttach(Activity activitys) {
		activity = activitys;
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// initView must run first, because initData dereferences the scroll view it looks up.
		initView();
		initData();
		return dynamicLayout;
	}

	private void initView() {
		dynamicLayout = LayoutInflater.from(getActivity()).inflate(
				R.layout.dynamic_fragment, null);
		dynamicListLayout = (LinearLayout) dynamicLayout
				.findViewById(R.id.dynamic_list_layout);
		mPullToRefreshScrollView = (PullToRefreshScrollView) dynamicLayout
				.findViewById(R.id.scroll_dynamic_list);
	}

	private void initData() {
		options=Options.getListOptions();
		// Needs the activity from onAttach; notificationGetData depends on this DAO existing.
		dynamicDao=new DynamicDao(activity);
		initHandle();
		mPullToRefreshScrollView.getLoadingLayoutProxy()
				.setPullLabel("下拉刷新");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				"正在刷新，请稍候...");
		mPullToRefreshScrollView.getLoadingLayoutProxy()
				.setReleaseLabel("释放刷新");
		// Only pull-down refresh is enabled; this list has no paging.
		mPullToRefreshScrollView.setMode(Mode.PULL_FROM_START);
		setPullToRefreshListener();
	}
	
	private void notificationGetData(){
		// The string "0" is treated as meaning no stored list, which forces a network load.
		String json=dynamicDao.getDynamicType();
		if(json.equals("0")){
			autoRefreshing();
		}
		else{
			createAddView(json);
		}
	}

	/**
	 * Must come after onCreateView, since notificationGetData uses dynamicDao and the scroll view
	 * built there.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		// Load the cached or remote data only the first time the page becomes visible
		if (isVisibleToUser && theFirstFlag == 1) {
			notificationGetData();
			// Cleared so later visibility changes do not reload; further updates come only from
			// pulling down.
			theFirstFlag = 0;
		}
		super.setUserVisibleHint(isVisibleToUser);
	}

	@Override
	public void onClick(View v) {
		// No view ids are handled, so every click falls through to default.
		switch (v.getId()) {
		default:
			break;
		}
	}

	private void autoRefreshing() {
		// The refresh runs 300 ms later on the scroll view's thread rather than inside the current
		// call.
		mPullToRefreshScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshScrollView.setRefreshing(true);
				getDataForRequest();// setRefreshing 只显示刷新状态，不回调刷新监听
			}
		}, 300);
	}

	private void initHandle() {
		handler = new Handler(activity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					// Failure message from the task: only the toast is shown, the current rows
					// stay and the spinner stops.
					case 404:
						showToast("网络繁忙!");
						mPullToRefreshScrollView.onRefreshComplete();
						break;
					case 200:
						String result = (String) msg.obj;
						JSONObject Info;
						Info = new JSONObject(result);
						// The JSON "code" decides the outcome. On 200 the rows are redrawn first,
						// then record 0 is cleared and the new reply stored, so the next
						// first-visible load can show it without the network.
						if (Info.getInt("code") == 200) {
							createAddView(result);
							dynamicDao.clearRecord(0);
							dynamicDao.insertDynamicType(result);
						} else if (Info.getInt("code") == 204) {
							showToast("加载失败");
						} else {
							showToast("网络繁忙！ 错误代码：" + Info.getInt("code"));
						}
						// Reached for every "code" value so the spinner never stays on.
						mPullToRefreshScrollView.onRefreshComplete();
						break;

					default:
						break;
					}
				} catch (JSONException e) {
					mPullToRefreshScrollView.onRefreshComplete();
					LogHelper.e("dynamic", "Jsonarray--Error----"
							+ e.getMessage());
					e.printStackTrace();

				}
				super.handleMessage(msg);
			}
		};
	}

	private void setPullToRefreshListener() {
		mPullToRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
					@Override
					public void onRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						getDataForRequest();
					}

				});
	}

	/**
	 * Clears every row, then inflates one item per element of the "jsons" array. A row whose
	 * fields fail to parse is still added, partly blank.
	 */
	private void createAddView(String result) {
		
		JSONArray dynamicArray = StringHelper.jsonResult(result, "jsons");
		dynamicListLayout.removeAllViewsInLayout();
		for (int i = 0; i < dynamicArray.length(); i++) {
			View view = LayoutInflater.from(activity).inflate(
					R.layout.dynamic_type_item, null);
			RelativeLayout themeLayout = (RelativeLayout) view
					.findViewById(R.id.theme_layout);
			TextView themeTextView = (TextView) view
					.findViewById(R.id.theme_text);
			ImageView logoImageView = (ImageView) view
					.findViewById(R.id.logo_img);
			TextView themeCountTextView = (TextView) view
					.findViewById(R.id.theme_count_text);

			try {

				// Declared final so the click listener below can read the same object later.
				final JSONObject info = dynamicArray.getJSONObject(i);
				// The logo image is the base path plus the item's "url" field.
				imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/activitycategory/"
						+ info.getString("url"), logoImageView, options);
				themeTextView.setText(info.getString("content"));
				themeCountTextView.setText(info.getString("profile"));
				themeLayout.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						try {
							Bundle bundle = new Bundle();
							// id, count and manCount are read with get().toString(), so numeric
							// values work too; a missing key throws, is caught below and no screen
							// opens.
							bundle.putString("id", info.get("id").toString());
							bundle.putString("themeContent",
									info.getString("content"));
							bundle.putString("url", info.getString("url"));
							bundle.putString("themeCount", info.get("count")
									.toString());
							bundle.putString("manCount", info.get("manCount")
									.toString());
							bundle.putString("info", info.getString("profile"));
							bundle.putBoolean("isPersonal", false);
							CallBackAction.callActivity(activity,
									DynamicListActivity.class, bundle);
						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				});
			} catch (JSONException e) {
				LogHelper.e("DynamicFragment-createView", "Jsonarray--Error----"
						+ e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				LogHelper.e("DynamicFragment-createView", "Jsonarray--Error----"
						+ e.getMessage());
				e.printStackTrace();
			}

			// Runs even after an exception above, so the row count always matches the array
			// length.
			dynamicListLayout.addView(view);
		}

	}

	private void getDataForRequest() {
		// This request carries no parameters.
		GetDataTask requestTask = new GetDataTask("https://www.app-host.example:8080/JIERIYUE/getAllActivityCategory",
				handler);
		requestTask.setParams(null, false);
		// When offline the task never runs and the handler receives nothing, so the spinner is
		// stopped here directly.
		if (NetworkUitl.is_Network_Available(activity))
			requestTask.execute();
		else {
			showToast("未能连接到服务器，请检查网络");
			mPullToRefreshScrollView.onRefreshComplete();
		}
	}

	/**
	 * Uses the application instance rather than the fragment's activity for the toast.
	 */
	private void showToast(String msg) {

		ToastHandler.showViewToastText(AppApplication.getInstance(),msg);
	}
}
