/*
 * First registration step: three wheels pick year, month and day, each also stepped by an up and a
 * down arrow, and the picks are cached in yearStr, monthStr and dayStr. Both the wheel callbacks
 * and the arrows wrap around at either end. Tapping the boy or girl label records the sex and at
 * once forwards it with the cached date to RegisterIdentifyActivity.
 */
package cn.ralrinex;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import cn.ralrinex.base.BaseActivity;
import cn.ralrinex.tool.CallBackAction;
import cn.ralrinex.tool.TimeUtil;
import cn.ralrinex.view.WheelView;
import cn.jpush.android.api.JPushInterface;

/**
 * 注册模块的页面：生日性别选择
 * 
 */
public class RegisterInfoActivity extends BaseActivity implements
		View.OnClickListener {
	public static final String TAG = RegisterInfoActivity.class.getSimpleName();
	private WheelView year, month, day;

	/**
	 * Cached picks used to build the birthday; they change only through wheel callbacks or arrow
	 * actions, so these defaults are sent if the user touches neither.
	 */
	private String yearStr = "1990", monthStr = "01", dayStr = "01";

	private TextView boyTextView, girlTextView;

	/**
	 * true means boy; every path that sends data sets it first.
	 */
	private boolean sexFlag = true;
	private ImageView yearUp, yearDown, monthUp, monthDown, dayUp, dayDown;

	public static RegisterInfoActivity registerInfoActivity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_info);
		registerInfoActivity = this;
		initView();
		initData();
	}

	@Override
	protected void initView() {
		year = (WheelView) findViewById(R.id.wheel_year);
		month = (WheelView) findViewById(R.id.wheel_month);
		day = (WheelView) findViewById(R.id.wheel_day);

		boyTextView = (TextView) findViewById(R.id.boy_text);
		girlTextView = (TextView) findViewById(R.id.girl_text);
		yearUp = (ImageView) findViewById(R.id.year_up);
		yearDown = (ImageView) findViewById(R.id.year_down);
		monthUp = (ImageView) findViewById(R.id.month_up);
		monthDown = (ImageView) findViewById(R.id.month_down);
		dayUp = (ImageView) findViewById(R.id.day_up);
		dayDown = (ImageView) findViewById(R.id.day_down);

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
		boyTextView.setOnClickListener(this);
		girlTextView.setOnClickListener(this);
		yearUp.setOnClickListener(this);
		yearDown.setOnClickListener(this);
		monthDown.setOnClickListener(this);
		monthUp.setOnClickListener(this);
		dayDown.setOnClickListener(this);
		dayUp.setOnClickListener(this);

		year.setOffset(0);
		// The wrap checks treat year index 0 as "1960" and 58 as "2018", month 0 and 11 as "01"
		// and "12", and day 0 and 30 as "01" and "31", so the TimeUtil lists must match those
		// lengths for wrapping to fire.
		year.setSelection(30);
		year.setItems(TimeUtil.getYearList());
		month.setOffset(0);
		month.setItems(TimeUtil.getMonthList());
		day.setOffset(0);
		day.setItems(TimeUtil.getDayList());

		day.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				// Settling on the first day while the cache already reads "01" means the user
				// pushed past the top, so the wheel jumps to the last entry; the mirror case jumps
				// from "31" to the first. dayStr is reread from the wheel after any jump.
				if (selectedIndex == 0 && dayStr.equals("01")) {
					day.setSelection(30);
				} else if (selectedIndex == 30 && dayStr.equals("31")) {
					day.setSelection(0);
				}
				dayStr = day.getSelectedItem();
			}
		});
		month.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				// Same wrap rule for months: index 0 with cache "01" jumps to 11, index 11 with
				// cache "12" jumps to 0.
				if (selectedIndex == 0 && monthStr.equals("01")) {
					month.setSelection(11);
				} else if (selectedIndex == 11 && monthStr.equals("12")) {
					month.setSelection(0);
				}
				monthStr = month.getSelectedItem();
			}
		});
		year.setOnWheelViewListener(new WheelView.OnWheelViewListener() {
			@Override
			public void onSelected(int selectedIndex, String item) {
				// Same wrap rule for years between index 0 and index 58.
				if (selectedIndex == 0 && yearStr.equals("1960")) {
					year.setSelection(58);
				} else if (selectedIndex == 58 && yearStr.equals("2018")) {
					year.setSelection(0);
				}
				yearStr = year.getSelectedItem();
			}
		});
	}

	private void boyPressed() {
		sexFlag = true;
		// Highlights the chosen label and resets the other, so only one looks selected.
		boyTextView.setTextColor(getResources().getColor(R.color.title_bar));
		boyTextView
				.setBackgroundResource(R.drawable.register_item_white_bg);
		girlTextView.setTextColor(getResources().getColor(R.color.white));
		girlTextView.setBackgroundResource(R.drawable.register_item_bg);
	}

	private void girlPressed() {
		sexFlag = false;
		girlTextView.setTextColor(getResources().getColor(R.color.title_bar));
		girlTextView
				.setBackgroundResource(R.drawable.register_item_white_bg);
		boyTextView.setTextColor(getResources().getColor(R.color.white));
		boyTextView.setBackgroundResource(R.drawable.register_item_bg);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.year_up:
			yearUpAction();
			break;
		case R.id.year_down:
			yearDownAction();
			break;
		case R.id.month_up:
			monthUpAction();
			break;
		case R.id.month_down:
			monthDownAction();
			break;
		case R.id.day_up:
			dayUpAction();
			break;
		case R.id.day_down:
			dayDownAction();
			break;
		case R.id.boy_text:
			boyPressed();
			// boyPressed sets sexFlag before sendDataTo reads it; swapping the calls would send
			// the previous sex.
			sendDataTo();
			break;
		case R.id.girl_text:
			girlPressed();
			sendDataTo();
			break;
		case R.id.back:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	/**
	 * 生日选择——year————down
	 */
	private void yearDownAction() {
		// Down moves to the next index; at index 58 it wraps to 0 only when the cache also reads
		// "2018".
		if (year.getSelectedIndex() < 58) {
			year.setSelection(year.getSelectedIndex() + 1);
			yearStr = year.getSelectedItem();
		} else if (year.getSelectedIndex() == 58 && yearStr.equals("2018")) {
			year.setSelection(0);
			yearStr = year.getSelectedItem();
		}
	}

	/**
	 * 生日选择——year————up
	 */
	private void yearUpAction() {
		// Up moves to the previous index, e.g. 30 becomes 29; at index 0 it wraps to 58 only when
		// the cache reads "1960".
		if (year.getSelectedIndex() > 0) {
			year.setSelection(year.getSelectedIndex() - 1);
			yearStr = year.getSelectedItem();
		} else if (year.getSelectedIndex() == 0 && yearStr.equals("1960")) {
			year.setSelection(58);
			yearStr = year.getSelectedItem();
		}
	}

	/**
	 * 生日选择——month————up
	 */
	private void monthUpAction() {
		// Up at index 0 wraps to 11 only when the cache reads "01".
		if (month.getSelectedIndex() > 0) {
			month.setSelection(month.getSelectedIndex() - 1);
			monthStr = month.getSelectedItem();
		} else if (month.getSelectedIndex() == 0 && monthStr.equals("01")) {
			month.setSelection(11);
			monthStr = month.getSelectedItem();
		}
	}

	/**
	 * 生日选择——month————down
	 */
	private void monthDownAction() {
		// Down at index 11 wraps to 0 only when the cache reads "12".
		if (month.getSelectedIndex() < 11) {
			month.setSelection(month.getSelectedIndex() + 1);
			monthStr = month.getSelectedItem();
		} else if (month.getSelectedIndex() == 11 && monthStr.equals("12")) {
			month.setSelection(0);
			monthStr = month.getSelectedItem();
		}
	}

	/**
	 * 生日选择——day————up
	 */
	private void dayUpAction() {
		// Up at index 0 wraps to 30 only when the cache reads "01".
		if (day.getSelectedIndex() > 0) {
			day.setSelection(day.getSelectedIndex() - 1);
			dayStr = day.getSelectedItem();
		} else if (day.getSelectedIndex() == 0 && dayStr.equals("01")) {
			day.setSelection(30);
			dayStr = day.getSelectedItem();
		}
	}

	/**
	 * 生日选择——day————down
	 */
	private void dayDownAction() {
		// Down at index 30 wraps to 0 only when the cache reads "31".
		if (day.getSelectedIndex() < 30) {
			day.setSelection(day.getSelectedIndex() + 1);
			dayStr = day.getSelectedItem();
		} else if (day.getSelectedIndex() == 30 && dayStr.equals("31")) {
			day.setSelection(0);
			dayStr = day.getSelectedItem();
		}
	}

	private void sendDataTo() {
		Bundle bundle = new Bundle();
		bundle.putBoolean("sex", sexFlag);
		// The birthday is joined from the cached strings as year-month-day, e.g. "1990-01-01" when
		// nothing was changed.
		bundle.putString("birthday", yearStr + "-" + monthStr + "-" + dayStr);
		CallBackAction.callActivity(RegisterInfoActivity.this,
				RegisterIdentifyActivity.class, bundle);
	}
}
