package com.elvora.blaster;

/**
 * Pairs the one timeout option with its byte code. fromValue returns Invalid for any byte other
 * than 0x01.
 */
public enum TimeoutOption {
	Timeout(0x01), Invalid(-1);

	private byte value;

	private TimeoutOption(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static TimeoutOption fromValue(byte v) {
		for (TimeoutOption t : TimeoutOption.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return TimeoutOption.Invalid;
	}
}
