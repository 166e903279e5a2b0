/*
 * Status values whose toString gives the shared code, so SAVED and StatusEnum.DRAFT compare equal
 * as strings.
 */
package kd.occ.ocbase.common.status;

import kd.occ.ocbase.common.enums.StatusEnum;

/**
 * 单据状态；暂存即草稿状态
 */
public enum Status {
	SAVED(StatusEnum.DRAFT.getValue());

	private final String value;

	Status(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
