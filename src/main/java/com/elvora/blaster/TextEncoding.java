package com.elvora.blaster;

/**
 * Byte codes 0x01 to 0x03 for three text encodings, with no reverse lookup.
 */
public enum TextEncoding {
	UTF8(0x01), UTF16(0x02), UTF32(0x03);

	private byte value;

	private TextEncoding(int value) {
		this.value = (byte) value;
	}

	public byte getValue() {
		return value;
	}
}
