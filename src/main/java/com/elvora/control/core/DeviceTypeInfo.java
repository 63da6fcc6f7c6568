/*
 * A named group of device-type letters with a group id; DeviceCodeUtils builds four, each starting
 * disabled.
 */
package com.elvora.control.core;

public class DeviceTypeInfo 
{
	public String name;

	public String[] letters;

	public int typeId = 0;

	public boolean enabled = false;

	public DeviceTypeInfo(String name, String[] letters,
			int typeId) {
		this.name = name;
		this.letters = letters;
		this.typeId = typeId;
	}

}
