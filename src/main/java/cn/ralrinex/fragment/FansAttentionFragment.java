/*
 * Shows the followed-people list in a pull-to-refresh scroll view with pull-down reload and
 * pull-up paging. onCreateView builds the views, a main-looper handler and the listeners, renders
 * any stored first-page JSON at once, then always starts an automatic refresh. Each request sends
 * the ssId from shared preferences and the page number lpage; the handler reads totalpage from the
 * reply and either shows an empty message or passes the JSON to createAddView. createAddView
 * replaces rows and the stored copy after a pull-down but appends after a pull-up, chosen by
 * ismUp. Each row's number is kept in viewCountList so onActivityResult can remove that row when
 * the detail screen returns.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.ralrinex.PersonalInformation;
import cn.ralrinex.R;
import cn.ralrinex.app.AppApplication;
import cn.ralrinex.dao.FansDao;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.Options;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.StringHelper;
import cn.ralrinex.tool.ToastHandler;
import cn.ralrinex.view.RoundImageView;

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

public class FansAttentionFragment extends Fragment {

	private Activity activity;
	private PullToRefreshScrollView mPullToRefreshScrollView;
	private LinearLayout fansAttentionList;
	private View fansAttentionView;
	private Handler handler;
	private String tagText = "default";
	protected DisplayImageOptions options;
	protected ImageLoader imageLoader = ImageLoader.getInstance();
	private TextView loadingTextView;
	/**
	 * Page to request next: reset to 1 on pull-down and raised by one on pull-up while below
	 * totalpage.
	 */
	private int lpage = 1;
	/**
	 * Taken from the last successful reply; starting at 1 means a pull-up before any reply reports
	 * everything loaded.
	 */
	private int totalpage = 1 ;
	/**
	 * True while the current request came from a pull-up, which makes createAddView append instead
	 * of replace. The automatic refresh leaves it false.
	 */
	private boolean ismUp = false;
	/**
	 * Reused for every request and cleared before refilling.
	 */
	private ArrayList<BasicNameValuePair> param;
	/**
	 * Row numbers as strings, in the same order as the child views of fansAttentionList, so a
	 * number's index here is its child index. Example: rows "1","2","3"; removing "2" gives index
	 * 1, removeViewAt(1), and the list becomes "1","3".
	 */
	private ArrayList<String> viewCountList;
	/**
	 * Next row number. It keeps rising across reloads, so numbers stay unique within
	 * viewCountList.
	 */
	private int viewCounter = 1;
	private FansDao fansDao;
	public static FansAttentionFragment newInstance(String text) {
		FansAttentionFragment newFragment = new FansAttentionFragment();
		Bundle bundle = new Bundle();
		bundle.putString("msg", text);
		newFragment.setArguments(bundle);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		tagText = bundle != null ? bundle.getString("msg") : "default";
	}

	public void onAttach(Activity activity) {
		this.activity = activity;
		super.onAttach(activity);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The handler must exist before initData, since initData ends by scheduling a request that
		// reports to it.
		initView();
		initHandle();
		initData();
		return fansAttentionView;
	}

	private void initView() {
		fansAttentionView = LayoutInflater.from(getActivity()).inflate(
				R.layout.fans_list, null);
		fansAttentionList = (LinearLayout) fansAttentionView
				.findViewById(R.id.fans_list_layout);
		mPullToRefreshScrollView = (PullToRefreshScrollView) fansAttentionView
				.findViewById(R.id.scroll_list);
		loadingTextView = (TextView) fansAttentionView
				.findViewById(R.id.loading_tips);
	}

	private void initData() {
		options = Options.getListOptions();
		param = new ArrayList<BasicNameValuePair>();
		viewCountList = new ArrayList<String>();
		fansDao = new FansDao(activity);
		mPullToRefreshScrollView.getLoadingLayoutProxy()
				.setPullLabel("下拉刷新");
		mPullToRefreshScrollView.getLoadingLayoutProxy().setRefreshingLabel(
				"正在刷新，请稍候...");
		mPullToRefreshScrollView.getLoadingLayoutProxy()
				.setReleaseLabel("释放刷新");
		// BOTH enables pull-down reload and pull-up paging.
		mPullToRefreshScrollView.setMode(Mode.BOTH);
		setPullToRefreshListener();
		// "0" means nothing stored. Because ismUp is false here, rendering the stored list also
		// deletes and re-inserts the same JSON.
		String jsons = fansDao.getFansList(0);
		if(!jsons.equals("0")){
			createAddView(jsons);
		}
		// Always refreshes, so the stored rows shown above are soon replaced by fresh ones.
		autoRefreshing();
	}

	private void initHandle() {
		handler = new Handler(activity.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				JSONObject info;
				try {
					switch (msg.what) {
					case 404:
						showToast("网络繁忙!");
						mPullToRefreshScrollView.onRefreshComplete();
						break;
					case 200:
						info = new JSONObject((String) msg.obj);
						switch(info.getInt("code")){
						case 200:
							// A total of 0 means no followed people: rows, the index list and the
							// stored copy are all cleared and the empty message is shown.
							totalpage = StringHelper.getTotalPage((String)msg.obj);
							if(totalpage==0){
								fansAttentionList.removeAllViews();
								viewCountList.clear();
								fansDao.deleteFans(0);
								loadingTextView.setVisibility(View.VISIBLE);
								loadingTextView.setText("你还没去关注心仪的人");
							}else{
								loadingTextView.setVisibility(View.GONE);
								createAddView((String) msg.obj);
							}
							break;
						// 204 is handled like an empty list, with a different message.
						case 204:
							fansAttentionList.removeAllViews();
							viewCountList.clear();
							fansDao.deleteFans(0);
							loadingTextView.setVisibility(View.VISIBLE);
							loadingTextView.setText("你还没有关注帅哥美女喔！");
							break;
						default:showToast("网络错误！错误代码："+info.getInt("code"));
							break;
						}
						// Stops the spinner for every "code" value.
						mPullToRefreshScrollView.onRefreshComplete();
						break;
					default:break;
					}
				} catch (JSONException e) {
					mPullToRefreshScrollView.onRefreshComplete();
					LogHelper.e("personalSelf----jsonErorr",e.getMessage());
				}
			}
		};
	}

	private void getDataForRequest() {
		if(!param.isEmpty()){
			param.clear();
		}
		param.add(new BasicNameValuePair("ssId", SharedPreferencesHelper
				.getString(activity, 0, "ssId")));
		// The page number is sent as a decimal string, e.g. "2".
		param.add(new BasicNameValuePair("page", lpage + ""));
		GetDataTask requestTask = new GetDataTask("https://www.app-host.example:8080/JIERIYUE/getAttentions",
				handler);
		requestTask.setParams(param, true);
		// Offline, the task never runs and no message reaches the handler, so the spinner is
		// stopped here.
		if (NetworkUitl.is_Network_Available(activity))
			requestTask.execute();
		else{
			showToast("未能连接到服务器，请检查网络");
			mPullToRefreshScrollView.onRefreshComplete();
		}
	}

	private void setPullToRefreshListener() {
		mPullToRefreshScrollView
				.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						ismUp = false;
						lpage = 1;
						getDataForRequest();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ScrollView> refreshView) {
						ismUp = true;
						// Example: with lpage 2 and totalpage 3, page 3 is requested. Once lpage
						// reaches 3, the toast is shown and no request is sent.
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
	
	private void autoRefreshing() {
		mPullToRefreshScrollView.postDelayed(new Runnable() {
			@Override
			public void run() {
				mPullToRefreshScrollView.setRefreshing(true);
				getDataForRequest();// setRefreshing 只显示刷新状态，不回调刷新监听
			}
		}, 300);
	}

	private void createAddView(String result) {
		JSONArray attentionArray = StringHelper.jsonResult(result, "jsons");
		// A pull-down reply replaces everything: stored copy, visible rows, then the new JSON is
		// stored as record 0.
		if(!ismUp){
			fansDao.deleteFans(0);
			fansAttentionList.removeAllViewsInLayout();
			// Keep the index list in step with the cleared layout
			viewCountList.clear();
			fansDao.insertFansList(result, 0);
		}

		for (int i = 0; i < attentionArray.length(); i++) {
			View view = LayoutInflater.from(activity).inflate(
					R.layout.fans_list_item, null);
			RelativeLayout itemLayout = (RelativeLayout) view
					.findViewById(R.id.item_layout);
			RoundImageView headImageView = (RoundImageView) view
					.findViewById(R.id.headimg);
			final TextView viewIndex = (TextView) view
					.findViewById(R.id.view_index);
			TextView nickname = (TextView) view.findViewById(R.id.nikname);
			TextView info = (TextView) view.findViewById(R.id.info);
			ImageView fansStatus = (ImageView) view.findViewById(R.id.fans_status);
			
			// The number is set before parsing; if parsing fails the row is never added and
			// viewCounter is not advanced, so the next row reuses that number.
			viewIndex.setText(viewCounter + "");
			try {
				final JSONObject infos = attentionArray.getJSONObject(i);
				// "head" is an array; only its first element is used for the avatar path.
				String headString = infos.getJSONArray("head").getString(0);
				imageLoader.displayImage("https://www.app-host.example:8080/publicfile/picture/head/"
						+ headString, headImageView, options);
				nickname.setText(infos.getString("name"));
				final String id = infos.getString("id");
				// An empty signature shows the default instruction text instead.
				if (infos.getString("signatureName").equals("")) {
					info.setText(getResources().getText(
							R.string.usercenter_instruction_text));
				} else {
					info.setText(infos.getString("signatureName"));
				}
				// The "fansStatus" flag picks between the mutual and the delete icon.
				if(infos.getBoolean("fansStatus")){
					fansStatus.setImageResource(R.drawable.friends_each);
				}
				else{
					fansStatus.setImageResource(R.drawable.friends_del);
				}
				itemLayout.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
							Bundle bundle = new Bundle();
							bundle.putString("id", id);
							// The row number is read back from the hidden index view and sent as
							// "result"; the request code is 8.
							bundle.putInt("result", Integer.parseInt(viewIndex.getText().toString()));
							bundle.putString("jsons", infos.toString());
							Intent intent = new Intent(activity,PersonalInformation.class);
							intent.putExtras(bundle);
							startActivityForResult(intent, 8);
					}
				});
				// Number and view are recorded only after a full parse, keeping viewCountList
				// aligned with the child views.
				viewCountList.add(viewCounter+"");
				viewCounter++;
				fansAttentionList.addView(view);
			} catch (JSONException e) {
				LogHelper.e("fansAttentionFragment-createView", "Jsonarray--Error----"
						+ e.getMessage());
				e.printStackTrace();
			} catch (Exception e) {
				LogHelper.e("fansAttentionFragment-createView", "Jsonarray--Error----"
						+ e.getMessage());
				e.printStackTrace();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reads the row number from the "index" extra, finds its position in viewCountList and
		// removes that child and entry. A missing intent or extras gives a NullPointerException,
		// which is ignored.
		if(resultCode==8){
			try {
				Bundle bundle = data.getExtras();
				fansAttentionList.removeViewAt(viewCountList.indexOf(bundle.getInt("index")+""));
				viewCountList.remove(bundle.getInt("index")+"");
			} catch (NullPointerException e) {
			}
		}
	}
	
	/**
	 * Only defers to super; loading here does not depend on visibility.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
	}
	/**
	 * Long toast, shown on the application instance.
	 */
	private void showToast(String msg) {

		ToastHandler.showViewLongToastText(AppApplication.getInstance(),msg);
	}
}
