/*
 * Returns the ids of the warehouses under one stock organisation that pass the common status
 * filter.
 */
package kd.occ.ocbase.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 销售订单工具
 */
public class SaleOrderUtil {

	private SaleOrderUtil() {
	}

	/** 库存组织下可用的仓库 */
	public static Set<Long> getWarehouseIdByStockOrgId(long stockOrgId) {
		QFilter filter = F7Utils.getCommonStatusFilter().and("stockorg", "=", stockOrgId);
		Set<Long> warehouseIds = new LinkedHashSet<>();
		// The LinkedHashSet keeps the order the query returns the ids in and drops any repeated
		// id.
		for (Object id : QueryServiceHelper.queryPrimaryKeys("ococic_warehouse", filter.toArray(), "", -1)) {
			warehouseIds.add((Long) id);
		}
		return warehouseIds;
	}
}
