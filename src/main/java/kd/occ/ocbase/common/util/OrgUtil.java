/*
 * Reads a sales org's accounting org key and default inventory org key from its cached bos_org
 * record.
 */
package kd.occ.ocbase.common.util;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织关系：销售组织（bos_org）上维护其核算组织（accountorg）与默认库存组织（inventoryorg）
 */
public class OrgUtil {

	private OrgUtil() {
	}

	/** 销售组织的核算（结算）组织，未设置时返回0 */
	public static long getAccountOrg2Org(long orgId) {
		// If the load yields null or the field is empty, the result is 0, through
		// getDynamicObjectLPkValue's null handling.
		return DynamicObjectUtils.getDynamicObjectLPkValue(BusinessDataServiceHelper.loadSingleFromCache(orgId, "bos_org"), "accountorg");
	}

	/** 销售组织默认的库存组织，未设置时返回0 */
	public static long getDafaultInventoryIdBySaleOrgId(long saleOrgId) {
		return DynamicObjectUtils.getDynamicObjectLPkValue(BusinessDataServiceHelper.loadSingleFromCache(saleOrgId, "bos_org"), "inventoryorg");
	}
}
