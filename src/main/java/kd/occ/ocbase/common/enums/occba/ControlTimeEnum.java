/*
 * Control-time and money-update-time codes; getValue and getControlTimeEnum convert between a
 * constant and its code.
 */
package kd.occ.ocbase.common.enums.occba;

/**
 * 控制时点、更新金额时点：提交、审核
 */
public enum ControlTimeEnum {
	SUBMIT("A"), AUDIT("B");

	private final String value;

	ControlTimeEnum(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** 根据值获取枚举，未知值返回null */
	public static ControlTimeEnum getControlTimeEnum(String value) {
		for (ControlTimeEnum controlTime : values()) {
			if (controlTime.value.equals(value)) {
				return controlTime;
			}
		}
		return null;
	}
}
