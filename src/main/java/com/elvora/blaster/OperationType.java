/*
 * Byte codes for four operation types, one per multiple of 0x40.
 */
package com.elvora.blaster;

public enum OperationType {
	Get(0x00), Set(0x40), NVM(0x80), Error(0xC0), Invalid(-1);

	private byte value;

	private OperationType(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}

	/**
	 * Codes above 0x7F are stored as signed bytes. Set is 64, NVM is -128 and Error is -64, so
	 * (byte) 0xC0 resolves to Error.
	 */
	public static OperationType fromValue(byte v) {
		for (OperationType t : OperationType.values()) {
			if (v == t.getValue()) {
				return t;
			}
		}
		return OperationType.Invalid;
	}
}
