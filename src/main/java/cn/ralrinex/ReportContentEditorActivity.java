/*
 * A one-field text editor whose text is returned to its caller. Complete finishes with RESULT_OK
 * and the trimmed text under resultKey; back leaves without a result. Subclasses override
 * initData, call super first, then change resultKey, the title and the field to reuse the screen.
 */
package cn.ralrinex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;

/**
 * 举报的补充说明
 */
public class ReportContentEditorActivity extends SwipeBackActivity implements View.OnClickListener {

	private TextView back;
	protected TextView title;
	private TextView completeBtn;
	protected EditText content;
	// 返回结果里文字的键
	protected String resultKey = "content";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.report_content_editor);
		initView();
		initData();
	}

	@Override
	protected void initView() {
		back = (TextView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		completeBtn = (TextView) findViewById(R.id.right_text);
		content = (EditText) findViewById(R.id.report_content);
	}

	@Override
	protected void initData() {
		title.setText("补充说明");
		completeBtn.setText("完成");
		back.setOnClickListener(this);
		completeBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.right_text:
			Intent intent = new Intent();
			// The text is trimmed, so "  home " returns home, and input of only spaces returns an
			// empty string.
			intent.putExtra(resultKey, content.getText().toString().trim());
			setResult(RESULT_OK, intent);
			finish();
			break;
		}
	}
}
