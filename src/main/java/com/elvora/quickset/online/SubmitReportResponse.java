/*
 * Gson fills the result code from the SubmitReport JSON reply.
 */
package com.elvora.quickset.online;

public class SubmitReportResponse
{
    // return codes
    public static final int SUCCESS = 0;
    public int SubmitReportResult;
}
