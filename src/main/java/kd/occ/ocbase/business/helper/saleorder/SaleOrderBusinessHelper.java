/*
 * Filters a channel's sales-org entry rows down to those belonging to one sales org.
 */
package kd.occ.ocbase.business.helper.saleorder;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.occ.ocbase.common.util.DynamicObjectUtils;

/**
 * 销售订单业务工具
 */
public class SaleOrderBusinessHelper {

	private SaleOrderBusinessHelper() {
	}

	/** 渠道销售组织信息（分录 saleorgentry）中该销售组织的行，含业务员（saler）、部门（department），按行顺序 */
	public static List<DynamicObject> getChannelSaleOrgInfoList(DynamicObject channel, long saleOrgId) {
		// Rows with no sales org read as key 0, so passing 0 selects those rows.
		return channel.getDynamicObjectCollection("saleorgentry").stream()
				.filter(row -> DynamicObjectUtils.getDynamicObjectLPkValue(row, "saleorg") == saleOrgId)
				.collect(Collectors.toList());
	}
}
