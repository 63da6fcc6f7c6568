/*
 * Wraps an Apache HTTP client bound to one service base URL and adds a blocking post and logging
 * helpers. post hands each request to a new RequestThread and polls it until it finishes, then
 * returns the body or null. The API classes create one instance per call.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;
import com.elvora.filelog.FileLogger;

import java.util.Map;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceClient {
    private DefaultHttpClient httpClient = null;
    private String baseUrl = null;

    public ServiceClient(String baseUrl) {
        try {
            HttpParams params = new BasicHttpParams();
            SchemeRegistry schemeRegistry = new SchemeRegistry();
            schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
            // 180000 ms, which is three minutes, for both connecting and reading.
            int timeoutMs = 180000;
            HttpConnectionParams.setConnectionTimeout(params, timeoutMs);
            HttpConnectionParams.setSoTimeout(params, timeoutMs);
            // A single-connection manager, so an instance serves one request at a time.
            ClientConnectionManager connectionManager = new SingleClientConnManager(params, schemeRegistry);
            httpClient = new DefaultHttpClient(connectionManager, params);
            this.baseUrl = baseUrl;
        } catch(Throwable e) {
            e.printStackTrace();
            FileLogger.getInstance().logException(e);
        }
    }

    /**
     * Converts through Gson text into an org.json object, or returns null if that text cannot be
     * parsed.
     */
    public static JSONObject toJsonObject(Object obj) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(new Gson().toJson(obj));
        } catch(JSONException e) {
            logThrowable(e);
        }
        return jsonObject;
    }

    public static void logMessage(final String message) {
        FileLogger.getInstance().developer(message);
    }

    public static void logThrowable(final Throwable throwable) {
        throwable.printStackTrace();
        FileLogger.getInstance().developer(throwable.toString());
    }

    public String post(String methodName, Map params) {
        String responseText = null;
        try {
            final RequestThread requestThread = new RequestThread(httpClient, baseUrl, methodName, params);
            requestThread.start();
            // Blocks the caller and checks every 300 ms; an interrupt ends the wait through the
            // catch, and the method returns null.
            while( requestThread.getRequestState() != RequestThread.STATE_DONE ) {
                Thread.sleep(300);
            }
            responseText = requestThread.getResponseBody();
        } catch(Exception e) {
            e.printStackTrace();
        }

        return responseText;
    }
}
