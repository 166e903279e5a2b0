/*
 * A single emptiness test shared across value types.
 */
package kd.occ.ocbase.common.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 通用工具
 */
public class CommonUtils {

	private CommonUtils() {
	}

	/** null、空白字符串、空集合、空Map、空数组均视为空 */
	public static boolean isNull(Object obj) {
		if (obj == null) {
			return true;
		}
		if (obj instanceof String) {
			// Strings of only whitespace count as empty.
			return ((String) obj).trim().isEmpty();
		}
		if (obj instanceof Collection) {
			return ((Collection<?>) obj).isEmpty();
		}
		if (obj instanceof Map) {
			return ((Map<?, ?>) obj).isEmpty();
		}
		// Any other object, such as a number or a non-empty array, is not empty.
		return obj.getClass().isArray() && Array.getLength(obj) == 0;
	}
}
