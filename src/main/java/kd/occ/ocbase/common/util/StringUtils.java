/*
 * Null-tolerant string checks and a join helper. isEmpty tests any object through its toString.
 * isNotEmpty counts whitespace as content, while isNotNull does not.
 */
package kd.occ.ocbase.common.util;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * 字符串工具
 */
public class StringUtils {

	private StringUtils() {
	}

	public static boolean isNotEmpty(String str) {
		return str != null && !str.isEmpty();
	}

	/** null 或 toString 为空串 */
	public static boolean isEmpty(Object obj) {
		return obj == null || obj.toString().isEmpty();
	}

	/** 非null且不全为空白 */
	public static boolean isNotNull(String str) {
		return str != null && !str.trim().isEmpty();
	}

	/** 以分隔符连接各值，null 连接为 "null" */
	public static String join(String separator, Object[] values) {
		// Arrays.stream throws NullPointerException on a null array, and an empty array joins to
		// an empty string.
		return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
	}
}
