/*
 * Shows a pushed message as a title and a web page. The values come from the extras title, url and
 * needUserId or, when title is absent, from the JSON push payload under JPush's EXTRA_MESSAGE.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.tool.LogHelper;
import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推送消息的内容页：标题和 url 的网页
 */
public class ShowNotifyMessageActivity extends SwipeBackActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_notify_message);
		findViewById(R.id.back).setOnClickListener(this);
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString("title");
		String url = bundle.getString("url");
		boolean needUserId = bundle.getBoolean("needUserId");
		if (title == null && bundle.getString(JPushInterface.EXTRA_MESSAGE) != null) {
			// 打开推送通知时带来的是推送的原始消息
			try {
				JSONObject info = new JSONObject(bundle.getString(JPushInterface.EXTRA_MESSAGE));
				// If parsing fails partway, fields read before the failure are kept and the rest
				// keep their earlier values. For example, a payload without url can leave url
				// null, so no page is loaded.
				title = info.getString("title");
				url = info.getString("url");
				needUserId = info.getBoolean("needUserId");
			} catch (JSONException e) {
				LogHelper.e("notify", "jsonError----" + e.getMessage());
			}
		}
		((TextView) findViewById(R.id.title)).setText(title);
		if (url != null) {
			if (needUserId) {
				// Appends the stored id as a query parameter with the right separator. For
				// example, /news becomes /news?id=42 and /news?p=1 becomes /news?p=1&id=42.
				url += (url.contains("?") ? "&" : "?") + "id=" + getSharedPerefrenceString("id");
			}
			((WebView) findViewById(R.id.notify_web)).loadUrl(url);
		}
	}

	@Override
	public void onClick(View v) {
		onBackPressed();
	}
}
