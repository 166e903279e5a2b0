/*
 * Reads the rebate-amount switch from the cached system-parameter rows.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 系统参数（ocbsoc_sysparam）
 */
public class SysParamsUtil {

	private SysParamsUtil() {
	}

	/** 是否启用返利金额，未设置时为否 */
	public static boolean isUseRebateAmount() {
		// The loop returns on its first pass, so only the first cached row counts; with no row it
		// falls through to false.
		for (DynamicObject param : BusinessDataServiceHelper.loadFromCache("ocbsoc_sysparam", "isuserebateamount", null).values()) {
			return param.getBoolean("isuserebateamount");
		}
		return false;
	}
}
