package com.elvora.blaster;

/**
 * Byte codes 0x00 to 0x05 for six query types, plus Invalid.
 */
public enum QueryType {
	Status(0x00), VersionInfo(0x01), ProductInfo(0x02), PollingRate(0x03), HardwareInfo(
			0x04), AutoPollState(0x05), Invalid(-1);

	private byte value;

	private QueryType(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * Returns the first constant whose byte equals v, or Invalid. For example, 0x03 gives
	 * PollingRate.
	 */
	public static QueryType fromValue(byte v) {
		for (QueryType t : QueryType.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return QueryType.Invalid;
	}
}
