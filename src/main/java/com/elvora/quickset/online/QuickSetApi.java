/*
 * Client-side wrappers for the online service's JSON methods. Each method builds a new
 * ServiceClient for the given base URL, puts its arguments into a map under the service's key
 * names, posts it under a method name and has Gson decode the reply. A failed post gives a null
 * body, for which Gson returns null. A thrown exception is logged, and the method also returns
 * null. authenticateUser and createUser record the returned ueiRc in a shared static field, while
 * the other calls take ueiRc as an argument.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides access to the online service API.
 */
public class QuickSetApi {
    /**
     * An exception clears this to null, while a null reply without an exception leaves the
     * previous value.
     */
    public static String lastUeiRc = null;
    private static Object lock = new Object();

    public static AuthenticateUserResponse authenticateUser(String serviceUrl, String oemId, String userId) {
        AuthenticateUserResponse rtn = null;
        ServiceClient service = new ServiceClient(serviceUrl);
        // Values may be String, Integer or Boolean; RequestThread copies them into a JSONObject,
        // so the JSON types follow the boxed types.
        Map params = new HashMap();
        params.put("oemId", oemId);
        params.put("userId", userId);
        String response = null;
        try {
            response = service.post("AuthenticateUser", params);
            Gson gson = new Gson();
            rtn = gson.fromJson(response, AuthenticateUserResponse.class);
            if (rtn != null) {
                lastUeiRc = rtn.ueiRc;
            }
        } catch (Exception e) {
            lastUeiRc = null;
            ServiceClient.logThrowable(e);
        }

        return rtn;
    }

    /**
     * The inner handler clears lastUeiRc on a post or decode failure; the outer handler only
     * prints the stack trace and leaves lastUeiRc unchanged.
     */
    public static CreateUserResponse createUser(String serviceUrl, String oemId, String productId, String userId)
    {
        CreateUserResponse rtn = null;
        ServiceClient service = null;

        try {
            service = new ServiceClient(serviceUrl);
            Map params = new HashMap();
            params.put("oemId", oemId);
            params.put("productId", productId);
            params.put("userId", userId);


            try {
                String response = service.post("CreateUser", params);
                Gson gson = new Gson();
                rtn = gson.fromJson(response, CreateUserResponse.class);
                if (rtn != null) {
                    lastUeiRc = rtn.ueiRc;
                }
            } catch (Exception e) {
                lastUeiRc = null;
                ServiceClient.logThrowable(e);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return rtn;
    }

    public static GetPicksResponse getPicks(String serviceUrl, String deviceType, String code, String ueiRc)
    {
        GetPicksResponse rtn = null;
        ServiceClient service = new ServiceClient(serviceUrl);
        Map params = new HashMap();
        params.put("code", code);
        params.put("deviceType", deviceType);
        params.put("ueiRc", ueiRc);
        String response = null;
        try {
            response = service.post("GetPicks", params);
            Gson gson = new Gson();
            rtn = gson.fromJson(response, GetPicksResponse.class);
        } catch (Exception e) {
            ServiceClient.logThrowable(e);
        }

        return rtn;
    }

    /**
     * Sends searchMethod and sortMethod on top of the ModelSearchEx keys. provideIsInternal is
     * fixed at true so that the reply includes isInternalList.
     */
    public static ModelSearchResponse searchModelsWithMethod(String serviceUrl, int region, String deviceType,
            String manufacturerCriteria, String modelCriteria, int fuzzyMatchThreshold, int pageNumber, int pageSize,
            int model_SearchMethod, int sortOption, String ueiRc)
    {
        ModelSearchResponse rtn = null;
        ServiceClient service = new ServiceClient(serviceUrl);
        Map params = new HashMap();
        params.put("region", region);
        // The single deviceType string is sent under the plural key deviceTypes.
        params.put("deviceTypes", deviceType);
        params.put("brand", manufacturerCriteria);
        params.put("model", modelCriteria);
        params.put("fuzzyThreshold", fuzzyMatchThreshold);
        params.put("provideIsInternal", true);
        params.put("searchMethod", model_SearchMethod);
        params.put("sortMethod", sortOption);
        // pageNumber and pageSize are sent as resultPageIndex and resultPageSize.
        params.put("resultPageIndex", pageNumber);
        params.put("resultPageSize", pageSize);
        params.put("ueiRc", ueiRc);
        String response = null;
        try {
            response = service.post("ModelSearchWithMethod", params);
            Gson gson = new Gson();
            rtn = gson.fromJson(response, ModelSearchResponse.class);
        } catch (Exception e) {
            ServiceClient.logThrowable(e);
        }

        return rtn;
    }

    /**
     * The same request as searchModelsWithMethod without searchMethod and sortMethod.
     */
    public static ModelSearchResponse searchModelsEx(String serviceUrl, int region, String deviceType,
            String manufacturerCriteria, String modelCriteria, int fuzzyMatchThreshold, int pageNumber, int pageSize,
            String ueiRc)
    {
        ModelSearchResponse rtn = null;
        ServiceClient service = new ServiceClient(serviceUrl);
        Map params = new HashMap();
        params.put("region", region);
        params.put("deviceTypes", deviceType);
        params.put("brand", manufacturerCriteria);
        params.put("model", modelCriteria);
        params.put("fuzzyThreshold", fuzzyMatchThreshold);
        params.put("provideIsInternal", true);
        params.put("resultPageIndex", pageNumber);
        params.put("resultPageSize", pageSize);
        params.put("ueiRc", ueiRc);
        String response = null;
        try {
            response = service.post("ModelSearchEx", params);
            Gson gson = new Gson();
            rtn = gson.fromJson(response, ModelSearchResponse.class);
        } catch (Exception e) {
            ServiceClient.logThrowable(e);
        }

        return rtn;
    }

    /**
     * Sends isInInternalLoad in place of provideIsInternal, and decodes into a class that has
     * resultCount but no isInternalList.
     */
    public static ModelSearchByLoadResponse searchModelsByLoad(String serviceUrl, int region, String deviceType,
            String manufacturerCriteria, String modelCriteria, int fuzzyMatchThreshold, int pageNumber, int pageSize,
            int model_SearchMethod, int sortOption, boolean bInInternalLoad, String ueiRc)
    {
        ModelSearchByLoadResponse rtn = null;
        ServiceClient service = new ServiceClient(serviceUrl);
        Map params = new HashMap();
        params.put("region", region);
        params.put("deviceTypes", deviceType);
        params.put("brand", manufacturerCriteria);
        params.put("model", modelCriteria);
        params.put("fuzzyThreshold", fuzzyMatchThreshold);
        params.put("searchMethod", model_SearchMethod);
        params.put("sortMethod", sortOption);
        params.put("isInInternalLoad", bInInternalLoad);
        params.put("resultPageIndex", pageNumber);
        params.put("resultPageSize", pageSize);
        params.put("ueiRc", ueiRc);
        String response = null;
        try {
            response = service.post("ModelSearchByLoad", params);
            Gson gson = new Gson();
            rtn = gson.fromJson(response, ModelSearchByLoadResponse.class);
        } catch (Exception e) {
            ServiceClient.logThrowable(e);
        }

        return rtn;
    }
}
