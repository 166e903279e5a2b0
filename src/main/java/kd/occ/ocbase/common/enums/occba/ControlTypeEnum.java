/*
 * Control type codes; only the code-to-constant direction is exposed, because the value has no
 * getter.
 */
package kd.occ.ocbase.common.enums.occba;

/**
 * 控制方式：强控制、弱控制
 */
public enum ControlTypeEnum {
	STRONG("A"), WEAK("B");

	private final String value;

	ControlTypeEnum(String value) {
		this.value = value;
	}

	/** 根据值获取枚举，未知值返回null */
	public static ControlTypeEnum getControlTypeEnum(String value) {
		for (ControlTypeEnum controlType : values()) {
			if (controlType.value.equals(value)) {
				return controlType;
			}
		}
		return null;
	}
}
