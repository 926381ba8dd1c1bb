/*
 * Date arithmetic in the default time zone: whole-day gaps between two dates, and the current Unix
 * time in seconds.
 */
package com.melrafen.utils;

import java.util.Calendar;
import java.util.Date;

/**
 * 时间工具
 */
public class TimeUtils {

	/**
	 * 两个日期相差的天数（只比日期），endDate在后时为正
	 */
	public static int getGapCount(Date startDate, Date endDate) {
		long start = dayStart(startDate);
		long end = dayStart(endDate);
		// Rounding absorbs 23- or 25-hour days around daylight-saving changes; 23:00 to 01:00 the
		// next day gives 1.
		return (int) Math.round((end - start) / (24 * 60 * 60 * 1000.0));
	}

	/**
	 * 当前时间的10位秒数
	 */
	public static String getCurrentTimeFor10() {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	private static long dayStart(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
}
