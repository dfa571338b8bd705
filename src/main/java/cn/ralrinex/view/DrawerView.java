/*
 * Builds a sliding menu with two sides, attaches it to the activity, inflates the left and right
 * drawer layouts and sends all their item clicks to this object's onClick. initSlidingMenu must
 * run before any click, because onClick uses the menu it creates. Each click first closes the menu
 * to show the content, then starts the matching activity.
 */
package cn.ralrinex.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import cn.ralrinex.NearlyPageActivity;
import cn.ralrinex.NearlySettingActivity;
import cn.ralrinex.DynamicPageActivity;
import cn.ralrinex.PersonalInfomationSelfActivity;
import cn.ralrinex.R;
import cn.ralrinex.SettingActivity;
import cn.ralrinex.SystemMessageListActivity;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.SharedPreferencesHelper;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * 主页的左右侧边菜单：左边是个人资料、关注与粉丝、附近的人和设置，右边是系统消息
 */
public class DrawerView implements View.OnClickListener {

	private final Activity activity;
	private SlidingMenu localSlidingMenu;

	public DrawerView(Activity activity) {
		this.activity = activity;
	}

	public SlidingMenu initSlidingMenu() {
		localSlidingMenu = new SlidingMenu(activity);
		localSlidingMenu.setMode(SlidingMenu.LEFT_RIGHT);
		localSlidingMenu.attachToActivity(activity);
		View left = View.inflate(activity, R.layout.drawer_left, null);
		View right = View.inflate(activity, R.layout.drawer_right, null);
		left.findViewById(R.id.drawer_profile).setOnClickListener(this);
		left.findViewById(R.id.drawer_fans).setOnClickListener(this);
		left.findViewById(R.id.drawer_nearby).setOnClickListener(this);
		left.findViewById(R.id.drawer_setting).setOnClickListener(this);
		right.findViewById(R.id.drawer_message).setOnClickListener(this);
		localSlidingMenu.setMenu(left);
		localSlidingMenu.setSecondaryMenu(right);
		return localSlidingMenu;
	}

	@Override
	public void onClick(View v) {
		// Closing the menu first means the main content is showing when the user returns from the
		// started activity.
		localSlidingMenu.showContent();
		switch (v.getId()) {
		case R.id.drawer_profile:
			CallBackAction.callActivity(activity, PersonalInfomationSelfActivity.class);
			break;
		case R.id.drawer_fans:
			Bundle bundle = new Bundle();
			// The boolean extra under "fans" is the only difference from a plain start of
			// DynamicPageActivity. The key must match the one that activity reads.
			bundle.putBoolean("fans", true);
			CallBackAction.callActivity(activity, DynamicPageActivity.class, bundle);
			break;
		case R.id.drawer_nearby:
			// 第一次进入先设置隐身范围
			if (SharedPreferencesHelper.getBoolean(activity, 0, "nSetting")) {
				CallBackAction.callActivity(activity, NearlyPageActivity.class);
			} else {
				CallBackAction.callActivity(activity, NearlySettingActivity.class);
			}
			break;
		case R.id.drawer_setting:
			CallBackAction.callActivity(activity, SettingActivity.class);
			break;
		case R.id.drawer_message:
			CallBackAction.callActivity(activity, SystemMessageListActivity.class);
			break;
		}
	}
}
