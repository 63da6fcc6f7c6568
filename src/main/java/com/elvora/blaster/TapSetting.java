package com.elvora.blaster;

/**
 * Byte codes 0x01 to 0x03 for three tap settings, plus Invalid. fromValue scans them in order and
 * falls back to Invalid.
 */
public enum TapSetting {
	TapZoneStandardState(0x01), ModeState(0x02), TapIntervalMsData(0x03), Invalid(
			-1);

	private byte value;

	private TapSetting(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static TapSetting fromValue(byte v) {
		for (TapSetting t : TapSetting.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return TapSetting.Invalid;
	}
}
