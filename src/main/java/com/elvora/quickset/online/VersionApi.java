/*
 * Asks the GetSoftwareVersion method for the version of a software id and decodes the reply; a
 * failed post or decode is logged and returns null.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class VersionApi
{
    public static GetSoftwareVersionResponse fetchSoftwareVersion(String serviceUrl, String softwareId)
    {
        GetSoftwareVersionResponse rtn = null;
        ServiceClient service = new ServiceClient(serviceUrl);
        Map params = new HashMap();
        params.put("softwareId", softwareId);
        String version = null;
        try
        {
            version = service.post("GetSoftwareVersion", params);
            Gson gson = new Gson();
            // A null body from post makes Gson return null instead of throwing.
            rtn = gson.fromJson(version, GetSoftwareVersionResponse.class);
        }
        catch(Exception e)
        {
            ServiceClient.logThrowable(e);
        }

        return rtn;
    }
}
