/*
 * Parses two yyyy-MM-dd strings and hands the dates to TimeUtils.getGapCount; any exception, from
 * parsing or from the delegate, yields 0.
 */
package com.melrafen.utils;

import java.text.SimpleDateFormat;

/**
 * 日期字符串工具
 */
public class DateUtil {

	/**
	 * 两个日期（yyyy-MM-dd）相差的天数，endDate在后时为正；无法解析时为0
	 */
	public static int getGapCount(String startDate, String endDate) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		try {
			return TimeUtils.getGapCount(format.parse(startDate), format.parse(endDate));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
}
