/*
 * Bill status codes; Status.SAVED reuses DRAFT's code string.
 */
package kd.occ.ocbase.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
	/** 暂存 */
	DRAFT("A");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
