/*
 * Holds one saved device and reads or writes it as a single XML element through XmlPull. readXml
 * fills the fields from the attributes at the parser's current position, and writeXml emits a "D"
 * element with every field as an attribute. codesetIds is stored as a comma-separated list and
 * data as Base64. toDevice copies the id, name, type, brand, model and codesetIds into a Device.
 */
package com.elvora.control.core;

import android.util.Base64;

import com.elvora.control.Device;
import com.elvora.filelog.FileLogger;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class DeviceRecord 
{
    public String name = "";

    public String brand = "";

    public String model  = "";

    public String deviceType  = "";

    public String group = "";

    public int deviceId = 0;

    public int[] codesetIds = new int[0];

    /**
     * Set only by the constructors; readXml and writeXml neither read nor write it, so it is lost
     * in an XML round trip.
     */
    public short[] shortCodes = new short[0];

    public byte[] data = new byte[0];

    public String version = "";

    public long timestamp = 0;
    
    public DeviceRecord() {
    }

    public DeviceRecord(int deviceId, String name, String deviceType, String brand, String model,
    		String group, int[] codesetIds, short[] shortCodes) {
    	this.deviceId = deviceId;
    	this.name = name;
    	this.deviceType = deviceType;
    	this.brand = brand;
    	this.model = model;
    	this.group = group;
    	this.codesetIds = codesetIds;
    	this.shortCodes = shortCodes;
    }
    
    /**
     * Builds the name from brand and type; brand "B" and type "TV" give "B - TV".
     */
    public DeviceRecord(int deviceId, String deviceType, String brand, String model,
    		String group, int[] codesetIds, short[] shortCodes) {
    	this.deviceId = deviceId;
    	this.name = brand + " - " + deviceType;
    	this.deviceType = deviceType;
    	this.brand = brand;
    	this.model = model;
    	this.group = group;
    	this.codesetIds = codesetIds;
    	this.shortCodes = shortCodes;
    }
    
    /**
     * Splits on commas, skips empty pieces, and logs and drops pieces that are not integers:
     * "3,,x,5" gives [3, 5].
     */
    private ArrayList parseIntList(String strValue)
    {
    	String[] strArray = strValue.split(",");
    	ArrayList array = new ArrayList();
    	if (strArray != null) {
	    	for (String str : strArray) {
	    		try {
	    			if (str.length() > 0) {
	    				array.add(Integer.parseInt(str));
	    			}
				} catch (Exception e) {
					FileLogger.getInstance().logException(e);
				}
	    	}
    	}

    	return array;
    }    	

    private void normalizeFields()
    {
    	if (name == null) name = "";
    	if (deviceType == null) deviceType = "";
    	if (brand == null) brand = "";
    	if (model == null) model = "";
    	if (name == null) name = "";
    }
    
    public Device toDevice()
    {
    	return new Device(deviceId, name, deviceType, brand, model, codesetIds);
    }
    
    public void setIndex(int index)
    {
    	
    }

    /**
     * Reads attributes without advancing the parser, so the caller must have it on the device
     * start tag. Missing string attributes become ""; a missing id, timestamp, data or function
     * list keeps the previous value. A bad id is logged and skipped, but a bad timestamp or Base64
     * value throws to the outer catch, which returns false with the fields already read left
     * changed.
     */
    public boolean readXml(XmlPullParser xpp) {
		if (xpp != null) {
			try {
				name = xpp.getAttributeValue(null, DeviceXmlTags.TAG_NAME);
				if (name == null) name = "";
				brand = xpp.getAttributeValue(null, DeviceXmlTags.TAG_BRAND);
				if (brand == null) brand = "";
				model = xpp.getAttributeValue(null, DeviceXmlTags.TAG_MODEL);
				if (model == null) model = "";				
				group = xpp.getAttributeValue(null, DeviceXmlTags.TAG_GROUP);
				if (group == null) group = "";				
				deviceType = xpp.getAttributeValue(null, DeviceXmlTags.TAG_DEVICE_TYPE);
				if (deviceType == null) deviceType = "";				
				version = xpp.getAttributeValue(null, DeviceXmlTags.TAG_VERSION);
				if (version == null) version = "";				
				String strId = xpp.getAttributeValue(null, DeviceXmlTags.TAG_ID);
				if (strId != null) {
					try { 
						deviceId = Integer.parseInt(strId);
					} catch (Exception e) {
						FileLogger.getInstance().error("Invalid device Id: " + strId);
						FileLogger.getInstance().logException(e);
					}
				}
				strId = xpp.getAttributeValue(null, DeviceXmlTags.TAG_TIMESTAMP);
				if (strId != null) {
					timestamp = Long.parseLong(strId);
				}				
				strId = xpp.getAttributeValue(null, DeviceXmlTags.TAG_DATA);
				if (strId != null) {
					data = Base64.decode(strId, Base64.DEFAULT);
				}				
				strId = xpp.getAttributeValue(null, DeviceXmlTags.TAG_FUNCTIONS);
				if (strId != null) {
					ArrayList array = parseIntList(strId);
					// An empty attribute gives an empty list and so a zero-length array, matching
					// what writeXml writes for an empty array.
					codesetIds = new int[array.size()];
					for (int i = 0; i < array.size(); i++) {
						codesetIds[i] = (Integer)array.get(i);
					}
				}
				FileLogger.getInstance().developer("----------- reading device:" + name);
				normalizeFields();
				return true;
			} catch(Exception e) {
				FileLogger.getInstance().logException(e);
			}
		}
    	return false;
    }
    
    /**
     * Returns false for a null serializer or on any exception. Once startTag has run, a failure
     * can leave a partly written element in the output.
     */
    public boolean writeXml(XmlSerializer xmlSerializer)
    {
    	normalizeFields();
		boolean ret = false;
		if (xmlSerializer != null) {
			try {
				xmlSerializer.startTag(null, DeviceXmlTags.TAG_DEVICE);
				if (name == null) name = "";
				xmlSerializer.attribute(null, DeviceXmlTags.TAG_NAME, name);
				if (brand == null) brand = "";
				xmlSerializer.attribute(null, DeviceXmlTags.TAG_BRAND, brand);
				if (model == null) model = "";
				xmlSerializer.attribute(null, DeviceXmlTags.TAG_MODEL, model);
				if (deviceType == null) deviceType = "";
				xmlSerializer.attribute(null, DeviceXmlTags.TAG_DEVICE_TYPE, deviceType);
				if (version == null) version = "";
				xmlSerializer.attribute(null, DeviceXmlTags.TAG_VERSION, version);
				if (group == null) group = "";
				xmlSerializer.attribute(null, DeviceXmlTags.TAG_GROUP, group);
				xmlSerializer.attribute(null, DeviceXmlTags.TAG_ID, Integer.toString(deviceId));
				xmlSerializer.attribute(null, DeviceXmlTags.TAG_TIMESTAMP, Long.toString(timestamp));
				if (data != null) {
					xmlSerializer.attribute(null, DeviceXmlTags.TAG_DATA, Base64.encodeToString(data, Base64.DEFAULT));
				}
				if (codesetIds != null) {
					// Joins without a trailing comma: {3, 7} becomes "3,7", which parseIntList
					// reads back unchanged.
					StringBuilder sb = new StringBuilder();
					for (int i = 0;i < codesetIds.length; i++)
					{
						sb.append(codesetIds[i]);
						if (i < codesetIds.length - 1) sb.append(",");
					}
					xmlSerializer.attribute(null, DeviceXmlTags.TAG_FUNCTIONS, sb.toString());
				}
				xmlSerializer.endTag(null, DeviceXmlTags.TAG_DEVICE);
				ret = true;
			} catch (IOException e) {
				FileLogger.getInstance().logException(e);
			} catch (Exception e) {
				FileLogger.getInstance().logException(e);
			}
		}
		return ret;
    }
    
    @Override
    public String toString()
    {
    	return name;
    }
}
