/*
 * Lets the user pick a nearby-people display range of 5, 10 or 0 km. A click stores the choice
 * under "hideArea", sends it to the server through GetDataTask, then opens NearlyPageActivity and
 * finishes. onCreate must run initView before initHandler and initData, because initData attaches
 * listeners to the views initView found. requestData also needs the handler that initHandler
 * built. Server replies reach that handler on the main looper, and it only raises toasts when
 * something went wrong.
 */
package cn.ralrinex;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.BaseTools;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.tool.SharedPreferencesHelper;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @tool: 附近的人设置显示范围
 * 
 */
public class NearlySettingActivity extends BaseActivity implements
		View.OnClickListener {

	private static String TAG = NearlySettingActivity.class.getSimpleName();

	private RelativeLayout areaLayout;
	private TextView title;
	private TextView back;
	private TextView fiveKmLayout;
	private TextView tenKmLayout;
	private TextView nullKmLayout;

	private Handler handler;
	private ArrayList<BasicNameValuePair> param;

	/**
	 * screenH is the window height and arealayoutH one third of it, both set in initData; for
	 * example, 1920 px gives a 640 px title layout.
	 */
	private int screenH = 0;
	private int arealayoutH = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nearly_setting);
		initView();
		initHandler();
		initData();
	}

	@Override
	protected void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		areaLayout = (RelativeLayout) findViewById(R.id.title_layout);
		fiveKmLayout = (TextView) findViewById(R.id.five_km_layout);
		tenKmLayout = (TextView) findViewById(R.id.ten_km_layout);
		nullKmLayout = (TextView) findViewById(R.id.null_km_layout);

	}

	@SuppressLint("InlinedApi")
	@Override
	protected void initData() {
		// 屏幕高度的三分之一
		screenH = BaseTools.getWindowsHeight(this);
		arealayoutH = screenH / 3;
		param = new ArrayList<BasicNameValuePair>();

		// The params are LinearLayout ones, so the fixed height takes effect when title_layout
		// sits in a LinearLayout; width still matches the parent.
		android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, arealayoutH);
		areaLayout.setLayoutParams(params);

		title.setText("附近的人");
		back.setOnClickListener(this);
		fiveKmLayout.setOnClickListener(this);
		tenKmLayout.setOnClickListener(this);
		nullKmLayout.setOnClickListener(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		boolean nearlySetting;

		if (v.getId() == R.id.back) {
			onBackPressed();
		} else if (v.getId() == R.id.null_km_layout
				|| v.getId() == R.id.five_km_layout
				|| v.getId() == R.id.ten_km_layout) {
			// The preference is written before the request, so the chosen range is kept even when
			// the network check fails and nothing is sent.
			switch (v.getId()) {
			case R.id.five_km_layout:
				setSharedPerefrence(5);
				requestData(5);
				break;
			case R.id.ten_km_layout:
				setSharedPerefrence(10);
				requestData(10);
				break;
			case R.id.null_km_layout:
				setSharedPerefrence(0);
				requestData(0);
				break;
			default:
				break;
			}
			// Both branches open NearlyPageActivity and finish; only when "nSetting" is still
			// false is it set to true.
			nearlySetting = SharedPreferencesHelper.getBoolean(this, 0,
					"nSetting");
			if (nearlySetting) {
				CallBackAction.callActivity(this, NearlyPageActivity.class);
				finish();
			} else {
				CallBackAction.callActivity(this, NearlyPageActivity.class);
				SharedPreferencesHelper.setBoolean(this, 0, "nSetting", true);
				finish();
			}

		}

	}

	/**
	 * 处理网络消息的handler
	 */
	private void initHandler() {
		// Bound to the main looper, so the toasts run on the UI thread whichever thread
		// GetDataTask posts from.
		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 200:
						JSONObject jsonObject = new JSONObject((String) msg.obj);
						// A message with what 200 carries the body as a String; the body's own
						// "code" can still report an error, and only then is a toast shown with
						// that code.
						if (jsonObject.getInt("code") != 200) {
							showToast("网络繁忙！" + jsonObject.getInt("code"));
						}
						break;

					case 404:
						showToast("网络繁忙");
						break;
					}
				} catch (JSONException e) {
					LogHelper.e(TAG, "jsonError----handle----" + e.getMessage());
				}
			};
		};
	}

	/**
	 * @Todo 隐藏距离请求
	 * @param km
	 */
	private void requestData(int km) {
		// param is reused across clicks, so it is emptied to keep pairs from an earlier request
		// out of this one.
		if (!param.isEmpty()) {
			param.clear();
		}
		param.add(new BasicNameValuePair("ssId", SharedPreferencesHelper
				.getString(this, 0, "ssId")));
		// The distance is sent as decimal text in the "id" field, e.g. 10 becomes "10"; the
		// null_km_layout choice sends "0".
		param.add(new BasicNameValuePair("id", km + ""));
		GetDataTask requestTask = new GetDataTask(
				"https://www.app-host.example:8080/JIERIYUE/setHideAway", handler);
		requestTask.setParams(param, true);

		// Without a network only a toast appears; onClick still goes on to navigate and finish.
		if (NetworkUitl.is_Network_Available(this)) {
			requestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	/**
	 * @Todo 设置显示距离
	 * @param km
	 */
	private void setSharedPerefrence(int km) {
		// Written to the preferences selected by 0, so each click overwrites the previous range.
		SharedPreferencesHelper.setInt(this, 0, "hideArea", km);
	}
}
