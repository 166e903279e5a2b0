/*
 * Return status codes, written out as the code through toString.
 */
package kd.occ.ocbase.common.enums.ocbsoc;

/**
 * 退货状态
 */
public enum ReturnStatus {
	/** 未退货 */
	WEITUIHUO("A");

	private final String value;

	ReturnStatus(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
