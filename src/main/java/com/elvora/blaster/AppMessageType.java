/*
 * One-byte message type codes; app-info and message-pending packets send them as op codes in the
 * UAPI group.
 */
package com.elvora.blaster;

public enum AppMessageType
{
	GetMessage(0x41),
	EchoRequest(0x42),
	EchoReply(0x43),
	AppInfoRequest(0x44),
	AppInfoReply(0x45),
	FeatureList(0x46),
	MessagePending(0x47),
	ThroughputRequest(0x48),
	ThroughputReply(0x49),
	ThroughputStop(10),
	ThroughputReport(11);

	private byte value;

	AppMessageType(int value)
	{
		this.value = ((byte)value);
	}

	public byte getValue()
	{
		return value;
	}
}
