/*
 * Supply relation codes that convert both ways: getValue or toString gives the code, and parse
 * maps a code back.
 */
package kd.occ.ocbase.common.enums.channel;

/**
 * 供货关系：企业供货、渠道供货；toString与getValue一致
 */
public enum ChannelSupplyRelation {
	SUPPLY_ORG("A"), SUPPLY_CHANNEL("B");

	private final String value;

	ChannelSupplyRelation(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return value;
	}

	/** 根据值获取枚举，空值或未知值返回null */
	public static ChannelSupplyRelation parse(String value) {
		for (ChannelSupplyRelation relation : values()) {
			if (relation.value.equals(value)) {
				return relation;
			}
		}
		return null;
	}
}
