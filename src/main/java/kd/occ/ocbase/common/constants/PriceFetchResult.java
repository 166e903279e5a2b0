/*
 * Holds the price and terms copied from the first matching price row by
 * PriceServiceUtil.getItemPrice.
 */
package kd.occ.ocbase.common.constants;

import java.math.BigDecimal;

/**
 * 取价结果
 */
public class PriceFetchResult {

	/**
	 * Set to 0 rather than null when the row has no value, as itemPrice is.
	 */
	private BigDecimal policyPrice;
	private BigDecimal itemPrice;
	/**
	 * The raw discount type code; the DiscountTypeEnum values are the codes the return algorithm
	 * recognises.
	 */
	private String discountType;
	/**
	 * Copied as is, so it can be null while the prices cannot.
	 */
	private BigDecimal discount;
	/**
	 * Key of the row's operation mode; it is 0 when the row has none, as are the two keys below.
	 */
	private long businessType;
	private long itemSaleAttr;
	private long storeTypeId;

	public BigDecimal getPolicyPrice() {
		return policyPrice;
	}

	public void setPolicyPrice(BigDecimal policyPrice) {
		this.policyPrice = policyPrice;
	}

	public BigDecimal getItemPrice() {
		return itemPrice;
	}

	public void setItemPrice(BigDecimal itemPrice) {
		this.itemPrice = itemPrice;
	}

	public String getDiscountType() {
		return discountType;
	}

	public void setDiscountType(String discountType) {
		this.discountType = discountType;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public long getBusinessType() {
		return businessType;
	}

	public void setBusinessType(long businessType) {
		this.businessType = businessType;
	}

	public long getItemSaleAttr() {
		return itemSaleAttr;
	}

	public void setItemSaleAttr(long itemSaleAttr) {
		this.itemSaleAttr = itemSaleAttr;
	}

	public long getStoreTypeId() {
		return storeTypeId;
	}

	public void setStoreTypeId(long storeTypeId) {
		this.storeTypeId = storeTypeId;
	}
}
