/*
 * Pairs the one key mode with its byte code. Any byte other than 0x01 resolves to Invalid.
 */
package com.elvora.blaster;

public enum KeyMode {
	MultiKey(0x01), Invalid(-1);

	private byte value;

	private KeyMode(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static KeyMode fromValue(byte v) {
		for (KeyMode t : KeyMode.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return KeyMode.Invalid;
	}
}
