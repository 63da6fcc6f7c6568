/*
 * Posts a report to the SubmitReport method and decodes the reply with Gson, returning null if the
 * post or the decoding fails.
 */
package com.elvora.quickset.online;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class ReportApi {
    public static SubmitReportResponse submitReport(String serviceUrl, String type, int submitterId, String submittedUrl,
                String blasterId, String message, String ueiRc)
    {
        SubmitReportResponse rtn = null;
        ServiceClient service = new ServiceClient(serviceUrl);
        Map params = new HashMap();
        params.put("ueiRc", ueiRc);
        // Keys differ from parameter names: type goes out as reportType, submitterId as
        // reportVersion, submittedUrl as reportId and message as data.
        params.put("reportType", type);
        params.put("reportVersion", submitterId);
        params.put("reportId", submittedUrl);
        params.put("blasterId", blasterId);
        params.put("data", message);
        String response = null;
        try {
            response = service.post("SubmitReport", params);
            Gson gson = new Gson();
            rtn = gson.fromJson(response, SubmitReportResponse.class);
        } catch (Exception e) {
            ServiceClient.logThrowable(e);
        }

        return rtn;
    }
}
