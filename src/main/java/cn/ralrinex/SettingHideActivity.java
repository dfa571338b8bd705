/*
 * Hide-radius screen offering three choices: none, 5 km and 10 km. Tapping a button saves nothing
 * by itself. On back, the checked radius is written to "hideArea" and also sent to the server
 * along with the stored session id. The screen then returns result 1, so SettingActivity re-reads
 * the label. Server replies come back through the main-looper handler, which only shows toasts on
 * failure.
 */
package cn.ralrinex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 隐身范围设置
 * 
 * @ClassName: SettingHideActivity
 * 
 */
public class SettingHideActivity extends SwipeBackActivity implements
		View.OnClickListener {

	private TextView back;
	private TextView title;

	private RadioButton noHideButton;
	private RadioButton fiveHideButton;
	private RadioButton tenHideButton;

	private Handler handler;

	/**
	 * One list is reused for every request and emptied at the start of requestData, so parameters
	 * from an earlier call never leak into the next.
	 */
	private ArrayList<BasicNameValuePair> param;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_hiding_area);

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

		noHideButton = (RadioButton) findViewById(R.id.hiding_none);
		fiveHideButton = (RadioButton) findViewById(R.id.hiding_5km);
		tenHideButton = (RadioButton) findViewById(R.id.hiding_10km);
	}

	@Override
	protected void initData() {

		title.setText("隐身范围");
		param = new ArrayList<BasicNameValuePair>();
		back.setOnClickListener(this);
		noHideButton.setOnClickListener(this);
		fiveHideButton.setOnClickListener(this);
		tenHideButton.setOnClickListener(this);
		initHide();
	}

	private void initHide() {

		switch (getSharedPerefrenceInt("hideArea")) {

		case 0:
			noHideButton.setChecked(true);
			break;
		case 5:
			fiveHideButton.setChecked(true);
			break;
		case 10:
			tenHideButton.setChecked(true);
			break;

		}
	}

	@Override
	public void onBackPressed() {

		// Each checked button saves and sends its own value. If no button is checked, nothing is
		// saved or sent, but result 1 is still returned.
		if (fiveHideButton.isChecked()) {

			setSharedPerefrence(5);
			requestData(5);
		}

		if (noHideButton.isChecked()) {

			setSharedPerefrence(0);
			requestData(0);
		}

		if (tenHideButton.isChecked()) {

			setSharedPerefrence(10);
			requestData(10);
		}
		
		Intent intent = new Intent(this, SettingActivity.class);
		// Any non-zero code makes SettingActivity call initHide for request HIDE_CODE.
		this.setResult(1, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.back:
			onBackPressed();
			break;

		}
	}

	private void initHandler() {

		handler = new Handler(getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				try {
					// what 200 carries the response text in obj. A body code of 200 is silent and
					// any other body code is toasted with its number, e.g. "网络繁忙！500". what 404
					// only toasts, other values are ignored, and bad JSON is logged rather than
					// thrown.
					switch (msg.what) {
					case 200:
						JSONObject jsonObject = new JSONObject((String) msg.obj);
						switch (jsonObject.getInt("code")) {

						case 200:
							break;
						default:
							showToast("网络繁忙！" + jsonObject.getInt("code"));
							break;
						}
						break;
					case 404:
						showToast("网络繁忙");
						break;
					}
				} catch (JSONException e) {

					LogHelper.e(SettingHideActivity.class.getSimpleName(),
							"jsonError----handle----" + e.getMessage());
				}
			}
		};
	}

	private void requestData(int km) {

		if (!param.isEmpty()) {
			param.clear();
		}
		param.add(new BasicNameValuePair("ssId",
				getSharedPerefrenceString("ssId")));
		// The radius goes out as decimal text under "id", so choosing 10 sends "10".
		param.add(new BasicNameValuePair("id", km + ""));

		GetDataTask requestTask = new GetDataTask(
				"https://www.app-server.example:8080/APP/setHideAway",
				handler);

		requestTask.setParams(param, true);

		// The preference has already been written before this check, so when offline the local
		// choice changes while the server keeps its old value.
		if (NetworkUitl.is_Network_Available(this)) {

			requestTask.execute();
		} else {

			showToast("未能连接到服务器，请检查网络");
		}
	}

	private void setSharedPerefrence(int km) {

		setSharedPerefrenceInt("hideArea", km);
	}
}
