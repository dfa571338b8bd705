/*
 * Message-reminder screen with five checkboxes, each mirroring one boolean preference. The values
 * are loaded once at start. Every toggle is then written straight away by onCheckedChanged, so
 * leaving the screen needs no extra save step. Nothing is returned to the caller.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.jpush.android.api.JPushInterface;

/**
 * 消息提醒
 * 
 * @ClassName: SettingMessageActivity
 * 
 */
public class SettingMessageActivity extends SwipeBackActivity implements
		View.OnClickListener, CompoundButton.OnCheckedChangeListener {

	private TextView back;
	private TextView title;

	private CheckBox setSound;
	private CheckBox setShock;
	private CheckBox setHaveComment;
	private CheckBox setHavePraise;
	private CheckBox setPrivateChat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_message_prompt);

		initView();
		initData();
	}

	@Override
	protected void initView() {

		title = (TextView) findViewById(R.id.title);
		back = (TextView) findViewById(R.id.back);

		setSound = (CheckBox) findViewById(R.id.setting_sound);
		setShock = (CheckBox) findViewById(R.id.setting_shock);
		setHaveComment = (CheckBox) findViewById(R.id.setting_have_comment);
		setHavePraise = (CheckBox) findViewById(R.id.setting_have_support);
		setPrivateChat = (CheckBox) findViewById(R.id.setting_have_message);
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

		title.setText("消息提醒");
		back.setOnClickListener(this);
		// Listeners are attached before initSettings, so any setChecked call there that changes a
		// box fires onCheckedChanged, which just writes back the value it read.
		setSound.setOnCheckedChangeListener(this);
		setShock.setOnCheckedChangeListener(this);
		setHaveComment.setOnCheckedChangeListener(this);
		setHavePraise.setOnCheckedChangeListener(this);
		setPrivateChat.setOnCheckedChangeListener(this);
		
		initSettings();
	}

	private void initSettings() {

		// Each key here must match the key written for the same checkbox in onCheckedChanged;
		// otherwise a toggle would not survive reopening the screen.
		setSound.setChecked(getSharedPerefrenceBoolean("sound"));
		setShock.setChecked(getSharedPerefrenceBoolean("shock"));
		setHaveComment.setChecked(getSharedPerefrenceBoolean("haveComment"));
		setHavePraise.setChecked(getSharedPerefrenceBoolean("havePraise"));
		setPrivateChat.setChecked(getSharedPerefrenceBoolean("havePrivateChat"));
	}

	@Override
	public void onBackPressed() {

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

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// Ids map to keys as follows: setting_have_support maps to "havePraise" and
		// setting_have_message maps to "havePrivateChat", while the other three ids share their
		// key's wording.
		switch (buttonView.getId()) {

		case R.id.setting_sound:
			setSharedPerefrenceBoolean("sound", isChecked);
			break;
		case R.id.setting_shock:
			setSharedPerefrenceBoolean("shock", isChecked);
			break;
		case R.id.setting_have_comment:
			setSharedPerefrenceBoolean("haveComment", isChecked);
			break;
		case R.id.setting_have_support:
			setSharedPerefrenceBoolean("havePraise", isChecked);
			break;
		case R.id.setting_have_message:
			setSharedPerefrenceBoolean("havePrivateChat", isChecked);
			break;
		}

	}

}
