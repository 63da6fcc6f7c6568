package com.elvora.blaster;

/**
 * Holds only Invalid, so fromValue returns Invalid for every input byte, whether or not it equals
 * 0xFF.
 */
public enum ReservedValue {
	Invalid(-1);

	private byte value;

	private ReservedValue(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static ReservedValue fromValue(byte v) {
		for (ReservedValue t : ReservedValue.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return ReservedValue.Invalid;
	}
}
