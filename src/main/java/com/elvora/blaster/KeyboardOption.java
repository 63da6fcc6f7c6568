package com.elvora.blaster;

/**
 * Byte codes for three keyboard options. fromValue maps 0x01 to KeyboardEnabled, 0x02 to
 * SymbolShiftEnabled and 0x03 to CapsShiftEnabled, and anything else to Invalid.
 */
public enum KeyboardOption {
	KeyboardEnabled(0x01), SymbolShiftEnabled(0x02), CapsShiftEnabled(0x03), Invalid(
			-1);

	private byte value;

	private KeyboardOption(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static KeyboardOption fromValue(byte v) {
		for (KeyboardOption t : KeyboardOption.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return KeyboardOption.Invalid;
	}
}
