/*
 * Lets the user pick a role from a list that depends on the stored sex flag, then hands the choice
 * back to the caller. The roles come from IdentifyDao and are laid out two per row. Each filled
 * cell gets a listener that returns its text under the key role with result code 5 and finishes
 * the activity.
 */
package cn.ralrinex;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrinex.base.SwipeBackActivity;
import cn.ralrinex.dao.IdentifyDao;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;

public class ChoiseIdentifyActivity extends SwipeBackActivity implements View.OnClickListener {
	private LinearLayout identifyList,pageLayout;
	private String birthday = "";
	private boolean sex;
	private IdentifyDao idb;
	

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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_identify_choise);
		// A true value selects the boy background and role set 1; false selects the girl
		// background and role set 0.
		sex = getSharedPerefrenceBoolean("sex");
		initView();
		initData();
	}

	@Override
	protected void initView() {
		this.identifyList = (LinearLayout) findViewById(R.id.identify_list_layout);
		this.pageLayout = (LinearLayout) findViewById(R.id.page_layout);
	}

	@Override
	protected void initData() {
		idb = new IdentifyDao();
		// 根据性别选择不同的页面风格
		// 如果是男生
		if (sex) {
			pageLayout.setBackgroundResource(R.color.location_address);
		} else {
			this.pageLayout.setBackgroundResource(R.color.girl_bg);
		}
		// 获得角色列表
		initIdentify();
		// The dao is closed once the rows are built; the listeners keep only the role strings.
		idb.close();
	}

	// 获得角色列表
	private void initIdentify() {
		ArrayList<String> ilist;
		if (sex) {
			ilist = idb.getIdentify(1);
		} else {
			ilist = idb.getIdentify(0);
		}
		if (ilist != null) {
			// Each row takes two items, with the ++i inside the body stepping past the right one.
			// With 5 roles the rows are (0,1), (2,3) and (4, empty).
			for (int i = 0; i < ilist.size(); i++) {
				View view = LayoutInflater.from(this).inflate(R.layout.identify_item, null);
				TextView leftTxt = (TextView) view.findViewById(R.id.left_item);
				TextView rightTxt = (TextView) view.findViewById(R.id.right_item);
				// A last unpaired role gets a blank, transparent right cell, and the length check
				// below leaves that cell without a listener.
				if (i == ilist.size() - 1) {
					leftTxt.setText(ilist.get(i));
					rightTxt.setText("");
					rightTxt.setBackgroundResource(R.color.transparent);
				} else {
					leftTxt.setText(ilist.get(i));
					rightTxt.setText(ilist.get(++i));
				}
				leftTxt.setOnClickListener(new MyOnClickListener(leftTxt.getText().toString()));
				if (rightTxt.length() > 0) {
					rightTxt.setOnClickListener(new MyOnClickListener(rightTxt.getText().toString()));
				}
				identifyList.addView(view);
			}
		}
		return;
	}
	
	// 按钮监听事件
	private class MyOnClickListener implements View.OnClickListener {
		private String cText;
		public MyOnClickListener(String text) {
			this.cText = text;
		}
		@Override
		public void onClick(View v) {
			sendDataTo(cText);
		}
	}


	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			onBackPressed();
			break;
		default:
			break;
		}
	}
	
	// 将结果发送到PersonalInfomationSelfEditor.java
	private void sendDataTo(String role) {
		Intent intent = new Intent(ChoiseIdentifyActivity.this,PersonalInfomationSelfEditorActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("role", role);
		intent.putExtras(bundle);
		setResult(5, intent);
		finish();
	}
}
