/*
 * Screen orientation codes from 0 to 5, each kept as one byte.
 */
package com.elvora.blaster;

public enum ScreenOrientation
{
	Down(0),
	Up(1),
	PortraitDown(2),
	PortraitUp(3),
	LandscapeRight(4),
	LandscapeLeft(5);

	private byte value;

	ScreenOrientation(int value)
	{
		this.value = ((byte)value);
	}

	public byte getValue()
	{
		return value;
	}
}
