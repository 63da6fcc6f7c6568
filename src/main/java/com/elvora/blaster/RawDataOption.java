package com.elvora.blaster;

/**
 * Pairs the one raw-data option with its byte code. fromValue returns Invalid for any byte other
 * than 0x01.
 */
public enum RawDataOption {
	RawDataEnabled(0x01), Invalid(-1);

	private byte value;

	private RawDataOption(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static RawDataOption fromValue(byte v) {
		for (RawDataOption t : RawDataOption.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return RawDataOption.Invalid;
	}
}
