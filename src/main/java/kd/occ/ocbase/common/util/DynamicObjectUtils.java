/*
 * Null-tolerant accessors for DynamicObject fields, built around reading reference keys. The other
 * key helpers delegate to getDynamicObjectLPkValue, and the copy method writes through
 * setDynamicObjectLPkValue.
 */
package kd.occ.ocbase.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * DynamicObject 取值、赋值工具；对象为空时返回0、null或0值
 */
public class DynamicObjectUtils {

	private DynamicObjectUtils() {
	}

	/** 基础资料字段的主键，字段为空时返回0 */
	public static long getDynamicObjectLPkValue(DynamicObject obj, String field) {
		if (obj == null) {
			return 0L;
		}
		// Prefers the stored field_id key, and falls back to the referenced object's own key only
		// when that key is null.
		if (obj.get(field + "_id") != null) {
			return obj.getLong(field + "_id");
		}
		return getPkValue(obj.getDynamicObject(field));
	}

	/** 对象自身的主键，对象为空时返回0 */
	public static long getPkValue(DynamicObject obj) {
		Object pk = obj == null ? null : obj.getPkValue();
		// The key is cast to Long, so a key of any other type throws ClassCastException.
		return pk == null ? 0L : (Long) pk;
	}

	/** 基础资料字段的主键 */
	public static long getPkValue(DynamicObject obj, String field) {
		return getDynamicObjectLPkValue(obj, field);
	}

	public static long getLong(DynamicObject obj, String field) {
		return obj == null ? 0L : obj.getLong(field);
	}

	public static String getString(DynamicObject obj, String field) {
		return obj == null ? null : obj.getString(field);
	}

	/** 数值字段，对象或值为空时返回0 */
	public static BigDecimal getBigDecimal(DynamicObject obj, String field) {
		return BigDecimalUtil.getNullToZero(obj, field);
	}

	/** 将源对象基础资料字段的主键赋给目标对象的基础资料字段 */
	public static void copyDynamicObjectLPkValue(DynamicObject source, String sourceField, DynamicObject target, String targetField) {
		setDynamicObjectLPkValue(target, targetField, getDynamicObjectLPkValue(source, sourceField));
	}

	/** 按主键设置基础资料字段 */
	public static void setDynamicObjectLPkValue(DynamicObject obj, String field, long pkValue) {
		// Writes only the field_id key, which getDynamicObjectLPkValue reads before the referenced
		// object.
		obj.set(field + "_id", pkValue);
	}
}
