package com.elvora.blaster;

/**
 * Its single code is 0x06, the same value as FeatureSetting.TxIntervalMsData. fromValue returns
 * Invalid for any other byte.
 */
public enum TxIntervalParam {
	TxIntervalMsValue(0x06), Invalid(-1);

	private byte value;

	private TxIntervalParam(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	public static TxIntervalParam fromValue(byte v) {
		for (TxIntervalParam t : TxIntervalParam.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return TxIntervalParam.Invalid;
	}
}
