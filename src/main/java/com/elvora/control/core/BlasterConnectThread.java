/*
 * Connects to an IR blaster over TCP on its own thread and asks it for its device name. A
 * non-empty reply registers the blaster in owner.blasters under blasterName, makes it the active
 * blaster and wakes threads waiting on owner.monitor; an empty or null reply closes it.
 */
package com.elvora.control.core;

class BlasterConnectThread extends Thread {
	final IrBlasterBinder owner;
	private final String address;
	private final int port;
	private final com.elvora.driver.BlasterType transport;
	private final String blasterName;
	
	BlasterConnectThread(IrBlasterBinder owner, String address, int port, com.elvora.driver.BlasterType transport, String blasterName){
		this.owner = owner;
		this.address = address;
		this.port = port;
		this.transport = transport;
		this.blasterName = blasterName;
	}
	
	@Override
	public void run(){
		try {
			owner.logger.info("--------- Creating new MiniQSBlaster: "+address+" - "+port);
			com.elvora.driver.TcpDataComm dataComm = new com.elvora.driver.TcpDataComm(address,port);
			com.elvora.driver.MiniBlaster blaster = new com.elvora.driver.MiniBlaster(dataComm, transport );
			String v = blaster.getDeviceName();
			// Only a blaster that reports a version is registered and made active.
			if( v!=null && v.length()>0 ){
				owner.logger.info("IR Blaster version: "+v );
				// Codeset keys are refreshed once before the blaster is registered and again after
				// it becomes active.
				owner.refreshCodesetKeys();
				owner.blasters.put(blasterName,blaster);
				owner.activeBlasterName = blasterName;
				owner.activeBlaster = blaster;
				owner.refreshCodesetKeys();
				synchronized( owner.monitor ){
					// Threads waiting on owner.monitor are notified only on this path, not when
					// the blaster is closed or an exception is caught.
					owner.monitor.notifyAll();
				}
			} else {
				blaster.close();
			}
		} catch( Exception e ){
			// Exceptions are printed and logged, then the thread ends.
			e.printStackTrace();
			owner.logger.error( e.toString() );
		}
	}
}
