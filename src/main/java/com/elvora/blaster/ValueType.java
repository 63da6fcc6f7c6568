package com.elvora.blaster;

/**
 * Value-type codes that step by 0x10, from Bool at 0x00 to Int at 0x30. There is no reverse
 * lookup.
 */
public enum ValueType {
	Bool(0x00), Char(0x10), Byte(0x20), Int(0x30);

	private byte value;

	private ValueType(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}
}
