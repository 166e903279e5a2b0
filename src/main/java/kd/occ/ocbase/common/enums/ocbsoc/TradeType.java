/*
 * Trade type codes; toString yields the code, and parse maps it back, giving null for null or
 * unknown input.
 */
package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * 退货交易类型：退货退款、仅退款
 */
public enum TradeType {
	RETURN_REFUND("A"), ONLY_REFUND("B");

	private final String value;

	TradeType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/** 根据值获取枚举，空值或未知值返回null */
	public static TradeType parse(String value) {
		for (TradeType tradeType : values()) {
			if (tradeType.value.equals(value)) {
				return tradeType;
			}
		}
		return null;
	}
}
