/*
 * Holds the outcome of checking one sale order against its rebate balance: the control settings
 * that applied, the amounts compared and the resulting status. The fields are plain and mutable;
 * unset references are null and orderId is 0.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import kd.occ.ocbase.common.enums.RecCheckStatusEnum;
import kd.occ.ocbase.common.enums.occba.ControlTimeEnum;
import kd.occ.ocbase.common.enums.occba.ControlTypeEnum;

/**
 * 订单返利余额校验结果
 */
public class OrderRecCheckResult {

	/**
	 * Primary key of the checked sale order, used to match a result back to its order.
	 */
	private long orderId;
	private ControlTypeEnum controlType;
	private ControlTimeEnum controlTime;
	/**
	 * Uses the same ControlTimeEnum as controlTime, so both take the submit or audit value.
	 */
	private ControlTimeEnum updateMoneyTime;
	private BigDecimal availableBalanceAmount;
	/**
	 * BigDecimal amounts stay null until set, so readers should not assume zero.
	 */
	private BigDecimal unRecAmount;
	private BigDecimal usedAmount;
	/**
	 * Holds PAYMENT, UNPAYMENT or NOPROCESS, and is null until set.
	 */
	private RecCheckStatusEnum recCheckStatus;

	public long getOrderId() {
		return orderId;
	}

	public void setOrderId(long orderId) {
		this.orderId = orderId;
	}

	public ControlTypeEnum getControlType() {
		return controlType;
	}

	public void setControlType(ControlTypeEnum controlType) {
		this.controlType = controlType;
	}

	public ControlTimeEnum getControlTime() {
		return controlTime;
	}

	public void setControlTime(ControlTimeEnum controlTime) {
		this.controlTime = controlTime;
	}

	public ControlTimeEnum getUpdateMoneyTime() {
		return updateMoneyTime;
	}

	public void setUpdateMoneyTime(ControlTimeEnum updateMoneyTime) {
		this.updateMoneyTime = updateMoneyTime;
	}

	public BigDecimal getAvailableBalanceAmount() {
		return availableBalanceAmount;
	}

	public void setAvailableBalanceAmount(BigDecimal availableBalanceAmount) {
		this.availableBalanceAmount = availableBalanceAmount;
	}

	public BigDecimal getUnRecAmount() {
		return unRecAmount;
	}

	public void setUnRecAmount(BigDecimal unRecAmount) {
		this.unRecAmount = unRecAmount;
	}

	public BigDecimal getUsedAmount() {
		return usedAmount;
	}

	public void setUsedAmount(BigDecimal usedAmount) {
		this.usedAmount = usedAmount;
	}

	public RecCheckStatusEnum getRecCheckStatus() {
		return recCheckStatus;
	}

	public void setRecCheckStatus(RecCheckStatusEnum recCheckStatus) {
		this.recCheckStatus = recCheckStatus;
	}
}
