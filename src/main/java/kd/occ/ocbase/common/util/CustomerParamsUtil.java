/*
 * Reads the inventory-match flag from a sales org's cached customer parameter.
 */
package kd.occ.ocbase.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 客户参数：按销售组织维护（ocbsoc_customerparam）
 */
public class CustomerParamsUtil {

	private CustomerParamsUtil() {
	}

	/** 销售组织是否启用“基于库存匹配规则更新交货组织”，未设置时为否 */
	public static boolean isInventoryMatch(long saleOrgId) {
		for (DynamicObject param : BusinessDataServiceHelper.loadFromCache("ocbsoc_customerparam", "saleorg,isinventorymatch",
				new QFilter("saleorg", "=", saleOrgId).toArray()).values()) {
			// Returns the flag of the first row found, and no row means false.
			return param.getBoolean("isinventorymatch");
		}
		return false;
	}
}
