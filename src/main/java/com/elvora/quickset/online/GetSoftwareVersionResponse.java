/*
 * Gson fills the version code and name from the GetSoftwareVersion JSON reply.
 */
package com.elvora.quickset.online;

public class GetSoftwareVersionResponse
{
    // return codes
    public static final int SUCCESS = 0;
	
    public int versionCode;
    public String versionName;
}
