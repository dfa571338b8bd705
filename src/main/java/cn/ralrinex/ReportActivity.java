/*
 * Sends a report about the item named by the aid extra. The user picks a reason from a radio group
 * and can add free text through an editor screen opened for result. Tapping send posts the session
 * id, the item id and the combined text. A reply whose code is 200 thanks the user and closes the
 * screen.
 */
package cn.ralrinex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.DialogHandler;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;
import cn.ralrinex.view.LoadingDialogWithWord;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportActivity extends SwipeBackActivity implements View.OnClickListener {

	// 请求码
	private static final int REASON_CONTENT_REQUEST = 1;

	private TextView back;
	private TextView completeBtn;
	private TextView title;
	private Handler handler;
	private RadioGroup radioGroup;
	private RelativeLayout reasonLayout;
	private TextView addReasonText;
	private LoadingDialogWithWord loadingDialog;
	private Bundle bundle;
	private ArrayList<BasicNameValuePair> param;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report);
		bundle = this.getIntent().getExtras();
		initView();
		// The handler is created before initData, so it exists before send can be tapped.
		initHandler();
		initData();
	}

	@Override
	protected void initView() {
		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);
		completeBtn = (TextView) findViewById(R.id.right_text);
		radioGroup = (RadioGroup) findViewById(R.id.reason);
		reasonLayout = (RelativeLayout) findViewById(R.id.reason_layout);
		addReasonText = (TextView) findViewById(R.id.add_reason);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(ReportActivity.this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(ReportActivity.this);
	}

	@Override
	protected void initData() {
		param = new ArrayList<BasicNameValuePair>();
		// The shared title bar's right-hand text is reused as the send button.
		completeBtn.setVisibility(View.VISIBLE);
		completeBtn.setText("发送");
		title.setText("举报");
		back.setOnClickListener(this);
		completeBtn.setOnClickListener(this);
		reasonLayout.setOnClickListener(this);
		loadingDialog = DialogHandler.createLoadingDialog(this, "正在发送举报...");
	}

	private void initHandler() {
		handler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					case 200:
						// A 200 what only means that a reply arrived; the JSON code field decides
						// between closing the screen and showing the retry toast.
						JSONObject Info = new JSONObject((String) msg.obj);
						if (Info.getInt("code") == 200) {
							loadingDialog.cancel();
							showToast("感谢您的举报，您的支持是我们前进的动力！");
							finish();
						} else {
							loadingDialog.cancel();
							showToast("网络繁忙！登录失败！,可重新发送。 "
									+ "错误代码：" + Info.getInt("code"));
						}
						break;
					case 404:
						loadingDialog.cancel();
						showToast("网络错误！连接服务器失败");
						break;
					}
				} catch (JSONException e) {
					loadingDialog.cancel();
					showToast("网络错误！连接服务器失败");
					LogHelper.e("report", "Jsonarray--Error----"
							+ e.getMessage());
					e.printStackTrace();
				}
			}

		};
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	};

	/**
	 * Returns the text of the button the group reports as checked. The group needs a checked
	 * button for findViewById to return one.
	 */
	private String getSelectedText() {
		int rid = radioGroup.getCheckedRadioButtonId();
		RadioButton radioButton = (RadioButton) findViewById(rid);
		return radioButton.getText().toString();
	}

	private void reportRequest() {
		// Emptied so that a second send does not repeat the earlier pairs.
		if (!param.isEmpty()) {
			param.clear();
		}
		if (NetworkUitl.is_Network_Available(ReportActivity.this)) {
			param.add(new BasicNameValuePair(
					"ssId",
					getSharedPerefrenceString("ssId")));
			param.add(new BasicNameValuePair(
					"id",
					bundle.getString("aid")));
			// The reason label and the extra text are joined with no separator: "Spam" plus
			// "links" is sent as "Spamlinks".
			param.add(new BasicNameValuePair("content", getSelectedText()
					+ addReasonText.getText().toString()));
			GetDataTask requestTask = new GetDataTask(
					"https://app-server.example:8080/JIERIYUE/inReport", handler);
			requestTask.setParams(param, true);
			loadingDialog.show();
			requestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 结果码不等于0时
		if (resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case REASON_CONTENT_REQUEST:
				// The editor returns its text under content, replacing any earlier extra reason.
				Bundle bundles = data.getExtras();
				addReasonText.setText(bundles.getString("content"));
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reason_layout:
			CallBackAction.callSetResultNoBundleActivity(ReportActivity.this,
					ReportContentEditorActivity.class,
					REASON_CONTENT_REQUEST);
			break;
		case R.id.back:
			onBackPressed();
			break;
		case R.id.right_text:
			reportRequest();
			break;
		}
	}

}
