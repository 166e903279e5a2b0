/*
 * Builds the common status and enable filters that the query helpers here start from and extend
 * with and().
 */
package kd.occ.ocbase.common.util;

import kd.bos.orm.query.QFilter;

/**
 * 基础资料过滤条件；每次调用返回新的过滤条件，调用方可继续追加
 */
public class F7Utils {

	private F7Utils() {
	}

	/** 已审核（status = C）且可用 */
	public static QFilter getCommonStatusFilter() {
		return new QFilter("status", "=", "C").and("enable", "=", "1");
	}

	/** 可用（enable = 1） */
	public static QFilter getEnableFilter() {
		return new QFilter("enable", "=", "1");
	}
}
