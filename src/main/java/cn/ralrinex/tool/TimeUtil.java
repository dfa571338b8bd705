/*
 * Turns timestamps into relative labels for lists and builds fixed string lists for the year,
 * month, day and height pickers. All the lists come from numberList, which fills an inclusive
 * range using a Locale.US format.
 */
package cn.ralrinex.tool;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TimeUtil {

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	/**
	 * 当前时间的毫秒数（13位）
	 */
	public static String getCurrentTimeMillisString() {
		return String.valueOf(System.currentTimeMillis());
	}

	/**
	 * 列表中显示的时间：刚刚、n分钟前、n小时前、n天前，一个月以前显示日期
	 */
	public static String perTimeformat(long time) {
		// A time in the future gives a negative span, which is less than a minute and shows as
		// "just now".
		long span = System.currentTimeMillis() - time;
		if (span < MINUTE) {
			return "刚刚";
		} else if (span < HOUR) {
			// Integer division rounds down, so a span of 150 seconds shows 2 minutes and 90
			// minutes shows 1 hour.
			return span / MINUTE + "分钟前";
		} else if (span < DAY) {
			return span / HOUR + "小时前";
		} else if (span < 30 * DAY) {
			return span / DAY + "天前";
		}
		return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(time));
	}

	/**
	 * 1960 到 2018 年
	 */
	public static List<String> getYearList() {
		return numberList(1960, 2018, "%d");
	}

	public static List<String> getMonthList() {
		return numberList(1, 12, "%02d");
	}

	public static List<String> getDayList() {
		return numberList(1, 31, "%02d");
	}

	/**
	 * 身高（厘米）140 到 220
	 */
	public static List<String> getHeightList() {
		return numberList(140, 220, "%d");
	}

	private static List<String> numberList(int from, int to, String format) {
		List<String> list = new ArrayList<String>();
		// Both ends are included, so 1 to 12 gives 12 entries, and %02d pads 5 to "05".
		for (int i = from; i <= to; i++) {
			list.add(String.format(Locale.US, format, i));
		}
		return list;
	}
}
