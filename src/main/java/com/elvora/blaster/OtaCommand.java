/*
 * One-byte command codes: five consecutive from 0x41 to 0x45, and ApplyUpdate at 0x4F.
 */
package com.elvora.blaster;

public enum OtaCommand
{
	NewImage(0x41),
	DataRequest(0x42),
	DataReply(0x43),
	CRCRequest(0x44),
	CRCReply(0x45),
	ApplyUpdate(0x4f);

	private byte value;

	 OtaCommand(int value)
	{
		this.value = ((byte)value);
	}

	public byte getValue()
	{
		return value;
	}
}
