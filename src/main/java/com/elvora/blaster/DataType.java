/*
 * Data type codes, each stored and returned as one byte.
 */
package com.elvora.blaster;

public enum DataType
{
	Firmware(0),
	Binary(1),
	Media(2),
	Text(3);

	private byte value;

	DataType(int value)
	{
		this.value = ((byte)value);
	}

	public byte getValue()
	{
		return value;
	}
}
