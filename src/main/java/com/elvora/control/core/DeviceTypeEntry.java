/*
 * One row of the loaded type table: position in loadDeviceTypes' input, display name, letters, and
 * type id.
 */
package com.elvora.control.core;

class DeviceTypeEntry 
{
	public int index = -1;

	public String displayName;

	public String letters;

	public byte typeCode;

	public DeviceTypeEntry(int index, String displayName,
			String letters, byte typeCode) {
		this.index = index;
		this.displayName = displayName;
		this.letters = letters;
		this.typeCode = typeCode;
	}
}
