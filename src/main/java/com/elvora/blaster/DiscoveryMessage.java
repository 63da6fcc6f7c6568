/*
 * Holds a text discovery message: a header line plus key-value entries kept in the Hashtable
 * itself. Text or bytes are parsed into header and entries, and toBytes writes them back as the
 * header, one key:value line per entry and a closing empty line, each ending in CRLF. flags and
 * sourceId live only in fields and are not written out.
 */
package com.elvora.blaster;

import com.elvora.filelog.FileLogger;
import java.util.Enumeration;
import java.util.Hashtable;

@SuppressWarnings("unchecked")

public class DiscoveryMessage extends Hashtable
{
	private int flags;
	public  String header;
	private String sourceId;

	public static final long VERSION = 1;

	public static final String SEARCH_MESSAGE   = "SEARCH UEIBLASTER";
	public static final String RESPONSE_MESSAGE = "RESPONSE UEIBLASTER";

	public static final String UUID_KEY            = "UUID";
	public static final String MAC_ADDRESS_KEY     = "MACAddress";
	public static final String IP_ADDRESS_KEY      = "IPAddress";
	public static final String NID_KEY             = "NID";
	public static final String PLATFORM_KEY          = "Platform";
	public static final String CLIENT_VERSION_KEY  = "CLIENTVER";
	public static final String INFO_KEY            = "INFO";
	public static final String PORT_KEY            = "Port";

	private static final String LINE_SEPARATOR = "\r\n";
	private static final String KEY_SEPARATOR = ":";

	private static final int BUFFER_SIZE = 4096;


	public DiscoveryMessage()
	{
	}

	/**
	 * Fills MAC, NID and a fixed Android platform but leaves header null; a null MAC or NID makes
	 * Hashtable.put throw.
	 */
	public DiscoveryMessage(DeviceInfo deviceInfo)
	{
		if (deviceInfo != null)
		{
			put(MAC_ADDRESS_KEY, deviceInfo.getMacAddress());
			put(NID_KEY, deviceInfo.getNid());
			put(PLATFORM_KEY, "Android");
		}
	}

	public DiscoveryMessage(String text)
	{
		parse(text);
	}

	public DiscoveryMessage(byte[] bytes)
	{
		// Bytes are decoded with the platform default charset.
		parse(new String(bytes, 0, bytes.length));
	}


	private void parse(String text)
	{
		header = null;
		clear();

		// split drops trailing empty strings, so the closing blank line vanishes; text made only
		// of separators yields no lines and leaves header null.
		String[] line = text.split(LINE_SEPARATOR);
		if (line.length == 0)
			return;

		header = line[0];
		for (int i = 1; i < line.length; i++)
		{
			// Splits at the first colon only, so values may contain colons; lines without one are
			// skipped, and a repeated key keeps its last value. Example: Port: 8080 stores Port as
			// 8080.
			int pos = line[i].indexOf(KEY_SEPARATOR);
			if (pos != -1)
			{
				String key = line[i].substring(0, pos).trim();
				String value = line[i].substring(pos + KEY_SEPARATOR.length()).trim();


				FileLogger.getInstance().developer("parsing UDP:"+key+":"+value);

				put(key, value);
			}
		}
	}


	public int getFlags()
	{
		return flags;
	}

	public String getSourceId()
	{
		return sourceId;
	}

	public void setFlags(int flags)
	{
		this.flags = flags;
	}

	public void setSourceId(String sourceId)
	{
		this.sourceId = sourceId;
	}

	public byte[] toBytes()
	{
		StringBuilder buffer = new StringBuilder(BUFFER_SIZE);
		buffer.append(header);
		buffer.append(LINE_SEPARATOR);
		FileLogger.getInstance().developer("---- get NCPacket:");

		String key;

		try
		{

			// Entries come out in Hashtable enumeration order, not insertion order.
			Enumeration e = keys();
			while (e.hasMoreElements())
			{
				// A non-String key throws ClassCastException, caught below, leaving only the lines
				// written so far.
				key = (String) e.nextElement();


				FileLogger.getInstance().developer("---- NCPacket key = "+key);
				if (this.containsKey(key))
				{
					FileLogger.getInstance().developer("---- NCPacket Value = "+(String) this.get(key));

					buffer.append(key);
					buffer.append(KEY_SEPARATOR);
					buffer.append((String) this.get(key));
					buffer.append(LINE_SEPARATOR);
				}
			}
		}catch (Exception ex)
		{
			FileLogger.getInstance().error(ex.toString());
		}

		return buffer.append(LINE_SEPARATOR).toString().getBytes();
	}


	/**
	 * The blaster's UUID, the name it is listed and selected by.
	 */
	public String getName()
	{
		return (String) get(UUID_KEY);
	}

	/**
	 * Missing, empty or non-numeric Port values give 0; for example 8080 gives 8080 and abc gives
	 * 0.
	 */
	public int getPort()
	{
		int result = 0;

		try
		{
			String portStr = (String)get(PORT_KEY);
			if (portStr != null && portStr.length() > 0)
				result = Integer.parseInt(portStr);
		}
		catch (Exception ex)
		{
			result = 0;
		}
		return result;
	}

	public String toText()
	{
		String result = null;
		byte []data = toBytes();
		if (data != null)
		{
			result = new String(data);
		}
		return result;
	}
}
