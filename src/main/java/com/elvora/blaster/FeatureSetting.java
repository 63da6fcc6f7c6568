/*
 * Byte codes 0x01 to 0x0F for fifteen feature settings, plus Invalid.
 */
package com.elvora.blaster;

public enum FeatureSetting {
	AccelEnabled(0x01), DecelEnabled(0x02), PhysicalToLogicalValue(0x03), TraverseTime(
			0x04), DecelSampleMs(0x05), TxIntervalMsData(0x06), DecelCoeffData(
			0x07), FingerNotification(0x08), TapDuration(0x09), Orientation(
			0x0A), SendClick(0x0B), SendSelect(0x0C), AccelCoeff(0x0D), SendEnter(
			0x0E), FingerNotificationFeedback(0x0F), Invalid(-1);

	private byte value;

	private FeatureSetting(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * A linear scan in declaration order. For example, (byte) 0x0A returns Orientation, and (byte)
	 * 0x10 matches nothing and returns Invalid.
	 */
	public static FeatureSetting fromValue(byte v) {
		for (FeatureSetting t : FeatureSetting.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return FeatureSetting.Invalid;
	}
}
