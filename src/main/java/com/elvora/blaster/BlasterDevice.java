/*
 * Holds one discovered blaster's name, address, UUID, port, platform and discovery properties, and
 * picks its driver type from the platform.
 */
package com.elvora.blaster;

import com.elvora.driver.BlasterType;

public class BlasterDevice
{
	public static final String PLATFORM_HASHI = "Hashi";
	public static final String PLATFORM_PC    = "PC";
	public String name;
	public String ipAddress;
	public String uuid;
	public int port;
	public String platform;
	public DiscoveryMessage properties;

	public BlasterDevice(String name, String ipAddress, String uuid, int port, String platform, DiscoveryMessage properties)
	{
		this.name = name;
		this.ipAddress = ipAddress;
		this.uuid = uuid;
		this.port = port;
		this.platform = platform;
		this.properties = properties;
		// Hashtable rejects null values, so a null ipAddress throws here when properties are
		// given.
		if (this.properties != null)
			this.properties.put(DiscoveryMessage.IP_ADDRESS_KEY, ipAddress);
	}


	public BlasterType getDriverType()
	{
		BlasterType type = BlasterType.QSIROEMBlaster;
		// Exact, case-sensitive match on Hashi; a null or any other platform keeps the default
		// type.
		if (platform != null && platform.compareTo(BlasterDevice.PLATFORM_HASHI) == 0)
		{
			type = BlasterType.QSMiniBlaster;
		}
		return type;
	}
}
