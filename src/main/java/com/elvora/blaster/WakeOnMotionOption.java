/*
 * Pairs the one wake-on-motion option with its byte code. fromValue returns Invalid for any byte
 * other than 0x01.
 */
package com.elvora.blaster;

public enum WakeOnMotionOption {
	WakeOnMotionEnabled(0x01), Invalid(-1);

	private byte value;

	private WakeOnMotionOption(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static WakeOnMotionOption fromValue(byte v) {
		for (WakeOnMotionOption t : WakeOnMotionOption.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return WakeOnMotionOption.Invalid;
	}
}
