/*
 * Device group codes, one byte each, with a reverse lookup from a received byte.
 */
package com.elvora.blaster;

public enum DeviceGroup
{
	UAPI(0x00),
	OTA(0x01),
	Blaster(0x10),
	Remote(0x11),
	Activity(0x20),
	URC(0x21),
	Text(0x22),
	RemoteFinder(0x23),
	Alert(0x24),
	Motion(0x30),
	Orientation(0x31),
	Relative(0x32),
	RelativeHi(0x33),
	Absolute(0x34),
	AbsoluteHi(0x35),
	RawCompressedAudio(0x36),
	Tap(0x40),
	Accelerometer(0x41),
	VirtualKeys(0x42),
	BatteryStatus(0x43),
	HID(0x50),
	Audio(0x60),
	ConfigAppMain(0x80),
	ConfigTouchpad(0x81),
	ConfigAccelerometer(0x82),
	Invalid(-1);

	private byte value;
	DeviceGroup(int value)
	{
		// Codes above 0x7F wrap when narrowed: 0x80 becomes -128, and Invalid's -1 equals the byte
		// 0xFF.
		this.value = ((byte)value);
	}

	/**
	 * Linear scan in declaration order; any byte with no matching code returns Invalid.
	 */
	public static DeviceGroup fromValue(byte value)
	{
		for (DeviceGroup group : DeviceGroup.values())
		{
			if (value == group.getValue())
			{
				return group;
			}
		}
		return Invalid;
	}

	public byte getValue() {
		return value;
	}
}
