/*
 * Formats a date as yyyy-MM-dd with a new formatter on each call, because SimpleDateFormat is not
 * thread-safe.
 */
package kd.occ.ocbase.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具
 */
public class DateUtil {

	private DateUtil() {
	}

	/** 格式化为 yyyy-MM-dd */
	public static String getDateFormat(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}
}
