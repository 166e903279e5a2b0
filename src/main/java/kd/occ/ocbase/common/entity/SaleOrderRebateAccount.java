/*
 * Carries one sale order's data needed for a rebate-account check: the keys of the order, its
 * organisations, customer, channels and currency, plus the pay type and the amount not yet
 * received. The fields are plain and mutable; long keys read 0 and references read null until set.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;

/**
 * 订单返利账户校验数据
 */
public class SaleOrderRebateAccount {

	private long orderId;
	private long billTypeId;
	/**
	 * The readable bill number, kept alongside the numeric orderId.
	 */
	private String orderBillNo;
	private long settleOrgId;
	private long customerId;
	/**
	 * Three separate channel keys are kept, and this class does not relate them to each other.
	 */
	private long balanceChannelId;
	private long settCurrencyId;
	private long saleChannelId;
	private long channelId;
	private long saleOrgId;
	/**
	 * Kept as a raw code string; PayTypeEnum.getFlagStr returns codes of this form.
	 */
	private String payType;
	/**
	 * Null until set, not zero.
	 */
	private BigDecimal unRecAmount;
	/**
	 * A primitive flag, so an object that was never set reads false.
	 */
	private boolean changeBill;

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public long getBillTypeId() {
		return billTypeId;
	}

	public void setBillTypeId(long billTypeId) {
		this.billTypeId = billTypeId;
	}

	public String getOrderBillNo() {
		return orderBillNo;
	}

	public void setOrderBillNo(String orderBillNo) {
		this.orderBillNo = orderBillNo;
	}

	public long getSettleOrgId() {
		return settleOrgId;
	}

	public void setSettleOrgId(long settleOrgId) {
		this.settleOrgId = settleOrgId;
	}

	public long getCustomerId() {
		return customerId;
	}

	public void setCustomerId(long customerId) {
		this.customerId = customerId;
	}

	public long getBalanceChannelId() {
		return balanceChannelId;
	}

	public void setBalanceChannelId(long balanceChannelId) {
		this.balanceChannelId = balanceChannelId;
	}

	public long getSettCurrencyId() {
		return settCurrencyId;
	}

	public void setSettCurrencyId(long settCurrencyId) {
		this.settCurrencyId = settCurrencyId;
	}

	public long getSaleChannelId() {
		return saleChannelId;
	}

	public void setSaleChannelId(long saleChannelId) {
		this.saleChannelId = saleChannelId;
	}

	public long getChannelId() {
		return channelId;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}

	public long getSaleOrgId() {
		return saleOrgId;
	}

	public void setSaleOrgId(long saleOrgId) {
		this.saleOrgId = saleOrgId;
	}

	public String getPayType() {
		return payType;
	}

	public void setPayType(String payType) {
		this.payType = payType;
	}

	public BigDecimal getUnRecAmount() {
		return unRecAmount;
	}

	public void setUnRecAmount(BigDecimal unRecAmount) {
		this.unRecAmount = unRecAmount;
	}

	public boolean isChangeBill() {
		return changeBill;
	}

	public void setChangeBill(boolean changeBill) {
		this.changeBill = changeBill;
	}
}
