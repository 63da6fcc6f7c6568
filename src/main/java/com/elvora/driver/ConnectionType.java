/*
 * Link kinds reported by CommDriver.getType; SerialDataComm reports Serial.
 */
package com.elvora.driver;

public enum ConnectionType {
    Unknown,
    Serial,
    TCP,
    UDP,
}
