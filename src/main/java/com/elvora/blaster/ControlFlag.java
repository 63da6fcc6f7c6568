/*
 * One-byte control flag codes; Mask, 7, spans bits 0 to 2, which hold every other value here.
 */
package com.elvora.blaster;

public enum ControlFlag
{
	Disabled(0),
	Enabled(1),
	FragmentationDisabled(3),
	FragmentationEnabled(4),
	Mask(7);

	private byte value;

	ControlFlag(int value)
	{
		this.value = ((byte)value);
	}

	public byte getValue()
	{
		return value;
	}
}
