/*
 * Returns the first price row that fits the parameters on sales org, item, unit, currency, channel
 * and date, copied into a PriceFetchResult.
 */
package kd.occ.ocbase.common.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.occ.ocbase.common.constants.PriceFetchParam;
import kd.occ.ocbase.common.constants.PriceFetchResult;

/**
 * 商品取价：价目表（ocdbd_itemprice）按销售组织、商品、单位、币别匹配；
 * 价格渠道（pricechannel）为0的行适用所有渠道，有生效、失效日期时须包含单据日期
 */
public class PriceServiceUtil {

	private PriceServiceUtil() {
	}

	/** 第一条匹配的价格行，无匹配时返回null */
	public static PriceFetchResult getItemPrice(PriceFetchParam param) {
		QFilter filter = F7Utils.getEnableFilter().and("saleorg", "=", param.getSaleorgId())
				.and("item", "=", param.getItemId()).and("unit", "=", param.getUnitId())
				.and("currency", "=", param.getCurrencyId());
		Date date = param.getOrderDate();
		for (DynamicObject row : QueryUtil.load("ocdbd_itemprice", filter.toArray())) {
			long priceChannelId = DynamicObjectUtils.getDynamicObjectLPkValue(row, "pricechannel");
			// The customer id is what gets compared with the row's channel, so a customer id of 0
			// matches only channel-0 rows.
			if (priceChannelId != 0 && priceChannelId != param.getCustomerId()) {
				continue;
			}
			// Boundary dates are inclusive: an order dated exactly on begindate or enddate is
			// kept, and a missing begin or end date leaves that side open.
			if (date != null && (row.getDate("begindate") != null && date.before(row.getDate("begindate"))
					|| row.getDate("enddate") != null && date.after(row.getDate("enddate")))) {
				continue;
			}
			PriceFetchResult result = new PriceFetchResult();
			// Prices default to 0, but the discount is copied raw and may be null.
			result.setPolicyPrice(BigDecimalUtil.getNullToZero(row, "policyprice"));
			result.setItemPrice(BigDecimalUtil.getNullToZero(row, "price"));
			result.setDiscountType(row.getString("discounttype"));
			result.setDiscount(row.getBigDecimal("discount"));
			result.setBusinessType(DynamicObjectUtils.getDynamicObjectLPkValue(row, "operationmode"));
			result.setItemSaleAttr(DynamicObjectUtils.getDynamicObjectLPkValue(row, "saleattr"));
			result.setStoreTypeId(DynamicObjectUtils.getDynamicObjectLPkValue(row, "stocktype"));
			return result;
		}
		return null;
	}
}
