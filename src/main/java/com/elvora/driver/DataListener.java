/*
 * Callback that SerialDataComm.enqueue invokes, passing itself, per queued frame.
 */
package com.elvora.driver;

public interface DataListener {
    public void onData(Object e );
}
