/*
 * Transmit mode codes as single bits 1, 2 and 4.
 */
package com.elvora.blaster;

public enum TransmitMode
{
	IR(1),
	XMP1(2),
	XMP2(4);

	private byte value;

	TransmitMode(int value)
	{
		this.value = ((byte)value);
	}

	public byte getValue() {
		return value;
	}
}
