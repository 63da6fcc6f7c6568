/*
 * Pairs the one detect option with its byte code. fromValue returns Invalid for any byte other
 * than 0x01.
 */
package com.elvora.blaster;

public enum DetectOption {
	DetectEnabled(0x01), Invalid(-1);

	private byte value;

	private DetectOption(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static DetectOption fromValue(byte v) {
		for (DetectOption t : DetectOption.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return DetectOption.Invalid;
	}
}
