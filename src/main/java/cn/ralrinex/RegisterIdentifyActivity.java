/*
 * Second registration step: takes birthday and sex from the launching extras, loads the identity
 * labels stored for that sex from IdentifyDao, and lays them out two per row. Tapping any label
 * forwards sex, birthday and that label to RegisterPersonalInfoActivity.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.dao.IdentifyDao;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.LogHelper;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;

/**
 * 注册->身份选择页面
 */
public class RegisterIdentifyActivity extends BaseActivity implements
		View.OnClickListener {
	private LinearLayout identifyList;
	private String birthday = "";
	private boolean sex;
	private IdentifyDao idb;
	private LinearLayout pageLayout;
	/**
	 * Set in onCreate to the latest instance so other code can reach it.
	 */
	public static RegisterIdentifyActivity registerIdentifyActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_identify_choise);
		registerIdentifyActivity = this;
		Bundle bundle = getIntent().getExtras();
		birthday = bundle.getString("birthday");
		sex = bundle.getBoolean("sex");
		initView();
		initData();
	}

	@Override
	protected void initView() {
		identifyList = (LinearLayout) findViewById(R.id.identify_list_layout);
		pageLayout = (LinearLayout) findViewById(R.id.page_layout);
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this); // jpush
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this); // jpush
	}

	@Override
	protected void initData() {
		idb = new IdentifyDao();
		// sex true picks this background and the identity set queried with 1; false picks the
		// other background and set 0.
		if (sex)
			pageLayout.setBackgroundResource(R.color.location_address);
		else
			pageLayout.setBackgroundResource(R.color.girl_bg);
		initIdentify();
		// The dao is closed right after the rows are built, as the labels already sit in the
		// views; initIdentify must run before this.
		idb.close();
	}

	private void initIdentify() {
		ArrayList<String> ilist = null;
		if (sex) {
			ilist = idb.getIdentify(1);
		} else {
			ilist = idb.getIdentify(0);
		}
		// A null list leaves the page empty.
		if (ilist != null) {
			// 每行放两个身份，最后落单的一个只占左侧
			for (int i = 0, len = ilist.size(); i < len; i++) {
				View view = LayoutInflater.from(this).inflate(
						R.layout.identify_item, null);
				TextView leftTxt = (TextView) view.findViewById(R.id.left_item);
				TextView rightTxt = (TextView) view
						.findViewById(R.id.right_item);
				// Example with 5 labels: rows are (0,1) and (2,3), then i is 4, the last index, so
				// label 4 fills the left cell and the right cell is blanked and made transparent.
				// The else branch consumes two labels by pre-incrementing i before the loop's own
				// increment.
				if (i == ilist.size() - 1) {
					leftTxt.setText(ilist.get(i));
					rightTxt.setText("");
					rightTxt.setBackgroundResource(R.color.transparent);
				} else {
					leftTxt.setText(ilist.get(i));
					rightTxt.setText(ilist.get(++i));
				}
				leftTxt.setOnClickListener(new MyOnClickListener(leftTxt
						.getText().toString()));
				// Only a filled right cell gets a listener, so the blank cell of an odd last row
				// ignores taps.
				if (rightTxt.length() > 0) {
					rightTxt.setOnClickListener(new MyOnClickListener(rightTxt
							.getText().toString()));
				}
				identifyList.addView(view);
			}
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

	private void sendDataTo(String text) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("sex", sex);
		bundle.putString("birthday", birthday);
		bundle.putString("identify", text);
		CallBackAction.callActivity(RegisterIdentifyActivity.this,
				RegisterPersonalInfoActivity.class, bundle);
		LogHelper.e("registerpersonal send data is ", "-----" + sex + "------"
				+ birthday + "-" + text);
	}

	/*
	 * 内部类
	 */
	private class MyOnClickListener implements View.OnClickListener {
		/**
		 * Label text captured when the row is built and sent unchanged on tap.
		 */
		private String cText;

		public MyOnClickListener(String ct) {
			cText = ct;
		}

		@Override
		public void onClick(View v) {
			sendDataTo(cText);
		}

	}
}
