/*
 * A mutable set of lookup inputs for item pricing, filled through setters before a price query.
 * PriceServiceUtil.getItemPrice reads the sales org, item, unit, currency, customer and order
 * date. Key fields start at 0 and object fields start at null when never set.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;
import java.util.Date;
import kd.occ.ocbase.common.enums.channel.ChannelSupplyRelation;

/**
 * 取价参数
 */
public class PriceFetchParam {

	private long ownerId;
	private long saleorgId;
	/**
	 * Compared with a price row's price channel: rows for another channel are skipped, and 0
	 * matches only rows whose channel is also 0.
	 */
	private long customerId;
	private long policyPriceId;
	private long currencyId;
	private long itemId;
	/**
	 * Must equal the price row's unit exactly, because the price match does no unit conversion.
	 */
	private long unitId;
	private long itemSaleAttr;
	private long itemAssistattrId;
	private long materialAssistattrId;
	private long storeTypeId;
	private long businessType;
	private long priceTypeId;
	/**
	 * Held as the enum, not its code; ChannelSupplyRelation.parse turns a stored code into this
	 * value.
	 */
	private ChannelSupplyRelation channelSupplyRelation;
	/**
	 * When null, price rows are matched without checking their effective and expiry dates.
	 */
	private Date orderDate;
	/**
	 * Null until set, unlike the long keys, which start at 0.
	 */
	private BigDecimal qty;

	public long getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(long ownerId) {
		this.ownerId = ownerId;
	}

	public long getSaleorgId() {
		return saleorgId;
	}

	public void setSaleorgId(long saleorgId) {
		this.saleorgId = saleorgId;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getPolicyPriceId() {
		return policyPriceId;
	}

	public void setPolicyPriceId(long policyPriceId) {
		this.policyPriceId = policyPriceId;
	}

	public long getCurrencyId() {
		return currencyId;
	}

	public void setCurrencyId(long currencyId) {
		this.currencyId = currencyId;
	}

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getUnitId() {
		return unitId;
	}

	public void setUnitId(long unitId) {
		this.unitId = unitId;
	}

	public long getItemSaleAttr() {
		return itemSaleAttr;
	}

	public void setItemSaleAttr(long itemSaleAttr) {
		this.itemSaleAttr = itemSaleAttr;
	}

	public long getItemAssistattrId() {
		return itemAssistattrId;
	}

	public void setItemAssistattrId(long itemAssistattrId) {
		this.itemAssistattrId = itemAssistattrId;
	}

	public long getMaterialAssistattrId() {
		return materialAssistattrId;
	}

	public void setMaterialAssistattrId(long materialAssistattrId) {
		this.materialAssistattrId = materialAssistattrId;
	}

	public long getStoreTypeId() {
		return storeTypeId;
	}

	public void setStoreTypeId(long storeTypeId) {
		this.storeTypeId = storeTypeId;
	}

	public long getBusinessType() {
		return businessType;
	}

	public void setBusinessType(long businessType) {
		this.businessType = businessType;
	}

	public long getPriceTypeId() {
		return priceTypeId;
	}

	public void setPriceTypeId(long priceTypeId) {
		this.priceTypeId = priceTypeId;
	}

	public ChannelSupplyRelation getChannelSupplyRelation() {
		return channelSupplyRelation;
	}

	public void setChannelSupplyRelation(ChannelSupplyRelation channelSupplyRelation) {
		this.channelSupplyRelation = channelSupplyRelation;
	}

	public Date getOrderDate() {
		return orderDate;
	}

	public void setOrderDate(Date orderDate) {
		this.orderDate = orderDate;
	}

	public BigDecimal getQty() {
		return qty;
	}

	public void setQty(BigDecimal qty) {
		this.qty = qty;
	}
}
