/*
 * Customer owner codes; toString yields the code, and parse maps a code back, returning null for
 * null or unknown input.
 */
package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * 退货客户的拥有者：企业、渠道
 */
public enum CustomerOwner {
	ENTERPRISE("A"), CHANNEL("B");

	private final String value;

	CustomerOwner(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}

	/** 根据值获取枚举，空值或未知值返回null */
	public static CustomerOwner parse(String value) {
		for (CustomerOwner owner : values()) {
			if (owner.value.equals(value)) {
				return owner;
			}
		}
		return null;
	}
}
