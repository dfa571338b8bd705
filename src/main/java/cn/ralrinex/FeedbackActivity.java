/*
 * Sends the typed feedback to the server and reports the outcome. A tap on the send text builds a
 * POST task carrying the stored ssId and the trimmed content. The task answers on the main-looper
 * handler, which closes the screen when the server code is 200 and otherwise shows a toast.
 * initHandler runs in onCreate so the handler exists before any send.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralrinex.app.AppUrlConfig;
import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.thread.GetDataTask;
import cn.ralrinex.tool.LogHelper;
import cn.ralrinex.tool.NetworkUitl;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 意见反馈
 */
public class FeedbackActivity extends SwipeBackActivity implements View.OnClickListener {

	private TextView back;
	private TextView title;
	private TextView sendBtn;
	private EditText content;
	private Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		initView();
		initHandler();
		initData();
	}

	@Override
	protected void initView() {
		back = (TextView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		sendBtn = (TextView) findViewById(R.id.right_text);
		content = (EditText) findViewById(R.id.feedback_content);
	}

	@Override
	protected void initData() {
		title.setText("意见反馈");
		sendBtn.setText("发送");
		back.setOnClickListener(this);
		sendBtn.setOnClickListener(this);
	}

	private void initHandler() {
		// The handler is bound to the main looper so that toasts and finish run on the UI thread.
		handler = new Handler(getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				try {
					switch (msg.what) {
					// what 200 only means the HTTP round trip succeeded; the JSON code field
					// decides acceptance, e.g. a body with code 500 shows the retry toast with 500
					// appended.
					case 200:
						JSONObject jsonObject = new JSONObject((String) msg.obj);
						if (jsonObject.getInt("code") == 200) {
							showToast("感谢您的反馈！");
							finish();
						} else {
							showToast("网络繁忙,请重新发送，错误代码：" + jsonObject.getInt("code"));
						}
						break;
					// what 404 carries a transport or HTTP error text in obj, which this handler
					// does not display.
					case 404:
						showToast("网络繁忙");
						break;
					}
				} catch (JSONException e) {
					LogHelper.e(FeedbackActivity.class.getSimpleName(), "jsonError----feedback----" + e.getMessage());
				}
			}
		};
	}

	private void sendFeedback() {
		ArrayList<BasicNameValuePair> param = new ArrayList<BasicNameValuePair>();
		param.add(new BasicNameValuePair("ssId", getSharedPerefrenceString("ssId")));
		param.add(new BasicNameValuePair("content", content.getText().toString().trim()));
		GetDataTask requestTask = new GetDataTask(AppUrlConfig.FEEDBACK, handler);
		requestTask.setParams(param, true);
		// The task is built either way but is executed only when a network is reported available.
		if (NetworkUitl.is_Network_Available(this)) {
			requestTask.execute();
		} else {
			showToast("未能连接到服务器，请检查网络");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.right_text:
			sendFeedback();
			break;
		}
	}
}
