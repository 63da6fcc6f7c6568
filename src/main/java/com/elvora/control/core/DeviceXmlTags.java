/*
 * Short element and attribute names for DeviceRecord's XML; "D" names the element and the rest
 * name attributes. readXml and writeXml must use the same constant for each field, and
 * TAG_FUNCTIONS carries codesetIds. An instance only holds a DeviceRecord.
 */
package com.elvora.control.core;

public class DeviceXmlTags {
	public static final String TAG_DEVICE     = "D";

	public static final String TAG_NAME       = "N";

	public static final String TAG_BRAND      = "B";

	public static final String TAG_MODEL      = "M";

	public static final String TAG_DEVICE_TYPE = "DT";

	public static final String TAG_GROUP      = "TG";

	public static final String TAG_ID 		= "ID";

	public static final String TAG_FUNCTIONS  = "F";

	public static final String TAG_FUNCTION  = "FU";

	public static final String TAG_DATA		= "DA";
	
	public static final String TAG_VERSION		= "V";
	
	public static final String TAG_TIMESTAMP		= "TM";
	
    final DeviceRecord device;

	public DeviceXmlTags(DeviceRecord device) {
		this.device = device;
	}
}
