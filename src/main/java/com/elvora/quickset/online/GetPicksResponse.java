/*
 * Gson fills these fields from the GetPicks JSON reply, matching them by field name.
 */
package com.elvora.quickset.online;

public class GetPicksResponse
{
    // return codes
    public static final int SUCCESS = 0;
	
    public int GetPicksResult;
    public String picks;
}
