/*
 * Contract for a byte link to a blaster: open it with connect or reopen, send with write, take
 * queued data with read, and register a DataListener to hear of arrivals. SerialDataComm
 * implements it over a serial port, and MiniBlaster builds its PacketProcessor on one.
 */
package com.elvora.driver;

import java.io.IOException;

public interface CommDriver {

    abstract ConnectionType getType();
    
    abstract String getName();
    
    abstract void disconnect();
    
    abstract void setListener(DataListener o);
    
    abstract void setAddress(String address);
    
    abstract void setClosing(boolean value);
    
    abstract boolean isOpen();
    
    abstract boolean write(byte[] data);
    
    abstract byte[]  read();
    
    abstract String getPath();
    
    abstract void reopen() throws IOException;
    
    abstract void removeListener(DataListener listener);
    
    abstract boolean connect();
    
    abstract void closePort();
    
    abstract void pause();
    
    abstract void resume();
}
