/*
 * Discount type codes; B2BReturnAlgorithmForBotp matches a row's discounttype against getValue, so
 * NULL gives no discount.
 */
package kd.occ.ocbase.common.enums;

/**
 * 折扣方式：折扣率（百分比）、单位折扣额、无
 */
public enum DiscountTypeEnum {
	DISRATE("A"), UNITDIS("B"), NULL("NULL");

	private final String value;

	DiscountTypeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
