/*
 * Byte codes 0x01 to 0x03 for three setting kinds. There is no Invalid constant and no reverse
 * lookup.
 */
package com.elvora.blaster;

public enum SettingKind {
	DefaultLength(0x01), RemoteTimeout(0x02), HostTimeout(0x03);

	private byte value;

	private SettingKind(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}
}
