/*
 * A first-run guide with two choices, login or register. Either choice opens its screen and
 * finishes this one, so back does not return to the guide.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.view.View;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.tool.CallBackAction;

/**
 * 首次启动的引导页：去登录或去注册
 */
public class WelcomeGuideActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome_guide);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_login:
			CallBackAction.callActivity(this, LoginActivity.class);
			finish();
			break;
		case R.id.guide_register:
			CallBackAction.callActivity(this, RegisterInfoActivity.class);
			finish();
			break;
		}
	}
}
