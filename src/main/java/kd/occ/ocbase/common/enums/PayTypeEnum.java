/*
 * Pay type codes, each exposed as a one-letter string through getFlagStr.
 */
package kd.occ.ocbase.common.enums;

/**
 * 付款方式
 */
public enum PayTypeEnum {
	/** 后台收款 */
	CHARGE_SALES("A"),
	/** 只能用现金 */
	ONLY_CASH("B");

	private final String flagStr;

	PayTypeEnum(String flagStr) {
		this.flagStr = flagStr;
	}

	public String getFlagStr() {
		return flagStr;
	}
}
