/*
 * Runs one JSON POST on a background thread. run copies the parameter map into a JSONObject, posts
 * it to baseUrl/methodName, keeps the response body and then marks itself done. ServiceClient.post
 * polls getRequestState and reads getResponseBody once the state reads done.
 */
package com.elvora.quickset.online;

import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeader;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestThread extends Thread {
    /**
     * Starts as RUNNING, so a caller that polls before run begins keeps waiting instead of reading
     * an empty body.
     */
    private int state = STATE_RUNNING;
    public static final int STATE_DONE = 0;
    public static final int STATE_RUNNING = 1;

    private DefaultHttpClient httpClient = null;
    private String responseBody = null;
    private HttpResponse httpResponse = null;
    private HttpPost httpPost = null;
    private String baseUrl = null;

    public String methodName = null;
    public Map params = null;

    public RequestThread(DefaultHttpClient httpClient, String baseUrl, String methodName,
    Map params) {
        this.httpClient = httpClient;
        this.baseUrl = baseUrl;
        this.methodName = methodName;
        this.params = params;
    }

    /**
     * Synchronized like setState, so a reader that sees STATE_DONE also sees the responseBody
     * written before it.
     */
    final synchronized int getRequestState() {
        return state;
    }

    private synchronized void setState(int state) {
        this.state = state;
    }

    private void postJson(String methodName, String jsonString, String contentType) {
        // Cleared first, so any failure below leaves a null body for the caller.
        responseBody = null;
        httpPost = new HttpPost(baseUrl + "/" + methodName);
        httpResponse = null;
        try {
            StringEntity stringEntity = new StringEntity(jsonString, "UTF-8");
            stringEntity.setContentType(contentType + ";charset=UTF-8");
            stringEntity.setContentEncoding(new BasicHeader("Content-Type",
                    contentType + ";charset=UTF-8"));
            httpPost.setEntity(stringEntity);
            httpResponse = httpClient.execute(httpPost);

            ServiceClient.logMessage("POST /" + methodName + ": " + stringEntity.toString());

            if(httpResponse != null) {
                // The body is read whatever the status code, so an error page is handed back to be
                // parsed like a normal reply.
                responseBody = EntityUtils.toString(httpResponse.getEntity());
                ServiceClient.logMessage("Response for /" + methodName + ": "
                        + httpResponse.getStatusLine().getStatusCode() + " - "
                        + httpResponse.getStatusLine().getReasonPhrase());
            } else {
                ServiceClient.logMessage("Response for /" + methodName + ": null");
            }
        } catch(Exception e) {
            ServiceClient.logThrowable(e);
        }
    }

    public String getResponseBody() {
        return responseBody;
    }

    @Override
    public void run() {
        setState(STATE_RUNNING);

        try {
            JSONObject args = new JSONObject();
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pairs = (Map.Entry)it.next();

                try {
                    // A non-String key throws ClassCastException, which the outer handler catches,
                    // and nothing is posted. A JSONException drops only that one entry.
                    args.put((String)pairs.getKey(), pairs.getValue());
                } catch(final JSONException e) {
                    ServiceClient.logThrowable(e);
                }
            }

            postJson(methodName, args.toString(), "application/json");
        } catch(Exception e) {
            e.printStackTrace();
        }

        // Also reached after a caught Exception, so the polling caller stops waiting.
        setState(STATE_DONE);
    }
}
