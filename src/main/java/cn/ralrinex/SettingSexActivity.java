/*
 * Sex-filter screen with three radio buttons. Unlike the hide screen, each tap saves at once under
 * "setting_sex": 0 for all, 1 for male, 2 for female. Back always returns result 1, so
 * SettingActivity redraws its label from the same key.
 */
package cn.ralrinex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.jpush.android.api.JPushInterface;

/**
 * 查看性别
 * 
 * @ClassName: SettingSexActivity
 * 
 */
public class SettingSexActivity extends SwipeBackActivity implements
		View.OnClickListener {

	private TextView back;
	private TextView title;

	private RadioButton allButton;
	private RadioButton boyButton;
	private RadioButton girlButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_sex_look_up);

		initView();
		initData();
	}

	@Override
	protected void initView() {

		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);

		allButton = (RadioButton) findViewById(R.id.sex_all);
		boyButton = (RadioButton) findViewById(R.id.sex_male);
		girlButton = (RadioButton) findViewById(R.id.sex_female);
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
	protected void initData() {

		title.setText("查看性别");
		back.setOnClickListener(this);
		allButton.setOnClickListener(this);
		boyButton.setOnClickListener(this);
		girlButton.setOnClickListener(this);

		initSex();
	}

	private void initSex() {

		// A stored value outside 0 to 2 leaves every button unchecked.
		switch (getSharedPerefrenceInt("setting_sex")) {

		case 0:
			allButton.setChecked(true);
			break;
		case 1:
			boyButton.setChecked(true);
			break;
		case 2:
			girlButton.setChecked(true);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		
		Intent intent = new Intent(this,SettingActivity.class);
		// Result 1 is set even when nothing changed, because the caller only checks that the code
		// is non-zero.
		this.setResult(1, intent);
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.sex_all:
			setSharedPerefrence(0);
			break;
		case R.id.sex_male:
			setSharedPerefrence(1);
			break;
		case R.id.sex_female:
			setSharedPerefrence(2);
			break;
		case R.id.back:
			onBackPressed();
			break;

		default:
			break;
		}
	}

	private void setSharedPerefrence(int sex) {

		setSharedPerefrenceInt("setting_sex", sex);
	}

}
