/*
 * Wireless protocol codes as single bits 1, 2 and 4, one byte each.
 */
package com.elvora.blaster;

public enum WirelessProtocol
{
	RF4CE(1),
	Bluetooth(2),
	ZWave(4);

	private byte value;

	WirelessProtocol(int value)
	{
		this.value = ((byte)value);
	}

	public byte getValue()
	{
		return value;
	}
}
