/*
 * Holds a device's network endpoint, MAC address, id and platform; only the endpoint can change
 * after construction, through setEndpoint.
 */
package com.elvora.blaster;

import java.net.InetAddress;

public class DeviceInfo
{
	private InetAddress address = null;
	private int         port    = 0;
	private String      macAddress  = null;
	/**
	 * Filled from the constructor's uuid argument and read back through getNid.
	 */
	private String      nid     = null;
	private String      platform = null;

	public DeviceInfo(InetAddress address, int port, String uuid, String macAddress, String platform)
	{
		this.address    = address;
		this.port       = port;
		this.macAddress = macAddress;
		this.nid        = uuid;
		this.platform = platform;
	}

	public int getPort()
	{
		return port;
	}

	public String getMacAddress()
	{
		return macAddress;
	}

	public InetAddress getAddress()
	{
		return address;
	}

	/**
	 * Replaces address and port together in one call.
	 */
	public void setEndpoint(InetAddress address, int port)
	{
		this.address = address;
		this.port    = port;
	}

	public String getNid()
	{
		return nid;
	}

	public String getPlatform() { return platform; }
}
