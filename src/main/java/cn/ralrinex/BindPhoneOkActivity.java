/*
 * Shows the phone number stored under the preference key phone and tells the caller whether the
 * user wants to change it. change_phone finishes with RESULT_OK, while back leaves the default
 * cancelled result, so the caller can tell the two apart.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;

/**
 * 已绑定的手机号，可以去更换
 */
public class BindPhoneOkActivity extends SwipeBackActivity implements View.OnClickListener {

	private TextView back;
	private TextView title;
	private TextView phoneNumber;
	private TextView changePhone;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bind_phone_ok);
		// initView must run before initData, because initData writes into the views that initView
		// looks up.
		initView();
		initData();
	}

	@Override
	protected void initView() {
		back = (TextView) findViewById(R.id.back);
		title = (TextView) findViewById(R.id.title);
		phoneNumber = (TextView) findViewById(R.id.phone_number);
		changePhone = (TextView) findViewById(R.id.change_phone);
	}

	@Override
	protected void initData() {
		title.setText("绑定手机");
		phoneNumber.setText("已绑定手机：" + getSharedPerefrenceString("phone"));
		back.setOnClickListener(this);
		changePhone.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		case R.id.change_phone:
			// 返回非取消的结果，编辑页去打开绑定手机页
			setResult(RESULT_OK);
			finish();
			break;
		}
	}
}
