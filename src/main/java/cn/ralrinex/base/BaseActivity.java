/*
 * Base activity whose helpers read and write shared preferences through SharedPreferencesHelper
 * and show long toasts. Every helper passes the application-wide context from AppApplication, and
 * each preference call also passes 0 as its second argument. Subclasses can override the empty
 * initView and initData hooks.
 */
package cn.ralrinex.base;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.ralrinex.app.AppApplication;
import cn.ralrinex.tool.SharedPreferencesHelper;
import cn.ralrinex.tool.ToastHandler;

public class BaseActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	// 获取SP中存据
	public String getSharedPerefrenceString(String key) {
		// Uses the application context rather than this activity, so every subclass reaches the
		// stored values the same way.
		return SharedPreferencesHelper.getString(AppApplication.getInstance(),
				0, key);
	}

	public boolean getSharedPerefrenceBoolean(String key) {
		return SharedPreferencesHelper.getBoolean(AppApplication.getInstance(),
				0, key);
	}

	public int getSharedPerefrenceInt(String key) {
		return SharedPreferencesHelper.getInt(AppApplication.getInstance(),
				0, key);
	}

	// 在SP中存据
	public void setSharedPerefrenceString(String key, String value) {
		SharedPreferencesHelper.setString(AppApplication.getInstance(),
				0, key, value);
	}

	public void setSharedPerefrenceBoolean(String key, boolean value) {
		SharedPreferencesHelper.setBoolean(AppApplication.getInstance(),
				0, key, value);
	}

	public void setSharedPerefrenceInt(String key, int value) {
		SharedPreferencesHelper.setInt(AppApplication.getInstance(),
				0, key, value);
	}

	/**
	 * 设置元素对象
	 */
	protected void initView() {

	}

	/**
	 * 初始化数据
	 */
	protected void initData() {

	}

	/**
	 * Toast显示信息
	 */
	protected void showToast(String msg) {
		// Passes the application context, not the activity, to the toast helper.
		ToastHandler.showViewLongToastText(AppApplication.getInstance(), msg);
	}
}
