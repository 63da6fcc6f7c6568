/*
 * Byte codes 0x01 to 0x0B for eleven engine settings, plus Invalid.
 */
package com.elvora.blaster;

public enum EngineSetting {
	ModeState(0x01), RelAccelEnabled(0x02), RelDecelEnabled(0x03), OrientationSwapState(
			0x04), OrientationYInvState(0x05), OrientationXInvState(0x06), EngineConfigData(
			0x07), RelPhyToLogData(0x08), RelTraverseTimeData(0x09), RelDecelDampleMsData(
			0x0A), RelDecelCoeffData(0x0B), Invalid(-1);

	private byte value;

	private EngineSetting(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * A linear scan over all twelve constants. The first one whose stored byte equals v wins, and
	 * an unknown code falls back to Invalid.
	 */
	public static EngineSetting fromValue(byte v) {
		for (EngineSetting t : EngineSetting.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return EngineSetting.Invalid;
	}
}
