/*
 * Null-safe numeric field reads: a null object or a null value both give BigDecimal.ZERO, so
 * callers can do arithmetic without checks.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 数值工具
 */
public class BigDecimalUtil {

	private BigDecimalUtil() {
	}

	/** 取数值字段，空值返回0 */
	public static BigDecimal getNullToZero(DynamicObject obj, String field) {
		BigDecimal value = obj == null ? null : obj.getBigDecimal(field);
		return value == null ? BigDecimal.ZERO : value;
	}
}
