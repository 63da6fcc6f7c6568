/*
 * Acts as the GATT callback for one BLE peripheral: it keeps the BluetoothGatt the stack hands it,
 * reports connection and discovery events to the BLEManager, and lets callers write bytes to a
 * fixed service and receive its notifications. Connection and discovery events store the gatt,
 * which the discovery, subscribe, write and address methods then rely on. Discovery subscribes to
 * notifications and marks services ready, while disconnecting clears the connected and ready
 * flags. writeData waits for onCharacteristicWrite through a shared completion flag, with a lock
 * allowing one write at a time.
 */
package com.elvora.driver;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.elvora.control.core.BLEManager;
import com.elvora.util.Logger;

import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BLEPeripheral extends BluetoothGattCallback{
	
	// Write Characteristic UUID
	final static String WRITE_CHARACTERISTIC_UUID = "0000ffe1-0000-1000-8000-00805f9b34fb";

	final static String NOTIFY_CHARACTERISTIC_UUID = "0000ffe2-0000-1000-8000-00805f9b34fb";
		
	// Service UUID
	final static String SERVICE_UUID =  "0000ffe0-0000-1000-8000-00805f9b34fb";
	
	final static String DEVICE_INFO_SERVICE_UUID =  "0000180a-0000-1000-8000-00805f9b34fb";
	// system id characteristic
	final static String SYSTEM_ID_UUID =  "00002a23-0000-1000-8000-00805f9b34fb";

	/**
	 * Filled only by onCharacteristicRead from the system ID characteristic, so it stays null
	 * until that read returns eight bytes.
	 */
	private String macAddress = null; 
	
	private boolean enabled;
	private boolean connected;
	
	private boolean servicesReady;
	
	/**
	 * Set on connection and on service discovery and not cleared on disconnect, so getters may
	 * still see the last connection.
	 */
	private BluetoothGatt gatt = null;
		
	final Lock writeLock = new ReentrantLock();
	/**
	 * Cleared before each write and set by onCharacteristicWrite, which ends the wait loop in
	 * writeData.
	 */
	private boolean writeCompleted = false;
	
	private DataAvailableListener dataListener = null;
	protected BLEManager manager;
	
	public BluetoothGatt getGatt(){
		return gatt;
	}

	public String getMacAddress(){
		return macAddress;
	}
	
	public void discoverServices(){
		if (this.gatt != null){
			this.gatt.discoverServices();
		}
	}
	
	/**
	 * The listener is logged through toString, so a null argument throws here.
	 */
	public void setDataAvailableListener(DataAvailableListener l){
		Logger.getInstance().log("setDataAvailableListener: " + l.toString());
		this.dataListener = l;
	}	
	
	/**
	 * Turns notifications on or off for both the notify and write characteristics of the service,
	 * doing nothing if the gatt or service is absent.
	 */
	public void subscribeToServices(boolean subscribe){
		Logger.getInstance().log("BLEDATACOM._subscribe_to_services: ");
	
		if (gatt != null){

			Logger.getInstance().log("BLEDATACOM._subscribe_to_services: BluetoothGatt: "+gatt.toString());
			BluetoothGattService service =gatt.getService(UUID.fromString(SERVICE_UUID));
			if (service != null){
				BluetoothGattCharacteristic characteristic_notify = service.getCharacteristic(UUID.fromString(NOTIFY_CHARACTERISTIC_UUID));
				if (characteristic_notify != null){
						boolean r = gatt.setCharacteristicNotification(characteristic_notify, subscribe);
						Logger.getInstance().log("BLEDATACOM._subscribe_to_services: Notify - "+ subscribe + " Properties: "+characteristic_notify.getProperties());
	
						// Services count as not ready only after notifications are successfully
						// switched off, while switching them on leaves the flag to
						// onServicesDiscovered.
						if (r == true && subscribe == false){
							servicesReady = false;
						}
				}
	
				BluetoothGattCharacteristic characteristic_write = service.getCharacteristic(UUID.fromString(WRITE_CHARACTERISTIC_UUID));
				if (characteristic_write != null){
						gatt.setCharacteristicNotification(characteristic_write, subscribe);
						Logger.getInstance().log("BLEDATACOM._subscribe_to_services: WriteNoResponse - "+ subscribe + " Properties: "+characteristic_write.getProperties());
	
				}
			}
		}
		
	}
	
	public boolean isConnected(){
		return this.connected;
	}
	
	public boolean writeData(byte[] data){

		boolean result = false;
		
		// tryLock does not wait, so a write that arrives while another is in progress returns
		// false at once.
		if (writeLock.tryLock()){
			try{
				
					if (gatt == null || data == null){
						return result;
					}
					
					UUID uuid = UUID.fromString(WRITE_CHARACTERISTIC_UUID);
				
					BluetoothGattService service = gatt.getService(UUID.fromString(SERVICE_UUID));
					// A missing service makes this throw, and the catch below turns that into a
					// false result.
					BluetoothGattCharacteristic characteristic = service.getCharacteristic(uuid);
			
					if (characteristic != null){
					
						characteristic.setValue(data);
					
						writeCompleted = false;
						result = gatt.writeCharacteristic(characteristic);
					
						if (result){
							long t = System.currentTimeMillis();
							
							// wait for onCharacteristicWrite, at most 500 ms
							while(!writeCompleted){
								Thread.sleep(0);
								if ((System.currentTimeMillis() - t) > 500){
									break;
								}
							}
						
							result = true;
						}else{
							Logger.getInstance().log("writeCharacteristic returns false.");	
						}
					}
					
			}catch(Exception ex){
				Logger.getInstance().logException(ex);
				result = false;
			}finally{
				writeLock.unlock();
			}
		}
		
		return result;
	}
	
	public String getDeviceName(){
		String result = null;
				
		try {
				// A null gatt throws here, and the catch returns null.
				result = this.gatt.getDevice().getName();
			} catch (Exception e) {
				Logger.getInstance().logException(e);
			}
		
		return result;
	}
	
	public void removeDataAvailableListener(DataAvailableListener l){
		Logger.getInstance().log("removeDataAvailableListener: ");
		// Clears whichever listener is set, because the argument is not compared.
		this.dataListener = null;
	}

	public boolean isServicesReady(){
		return this.servicesReady;
	}
	
	public String getDeviceAddress(){
		String address = null;
		
		try{
			if (this.gatt != null){
				
					BluetoothDevice d = gatt.getDevice();
				
					if (d != null){
						address = d.getAddress();
					}

			}
		}catch(Exception ex){
			Logger.getInstance().logException(ex);
		}
		
		return address;
		
	}
	
	public boolean isEnabled(){
		return this.enabled;
	}
	
	public BLEPeripheral(BLEManager manager){
		this.enabled = false;
		this.connected = false;
		this.servicesReady = false;
		this.manager = manager;
	}
	
	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic) {
		if (this.dataListener != null){
			this.dataListener.onDataAvailable(characteristic);
		}
	}
	
	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		
		// The UUID string has no regex special characters, so matches works here as an exact
		// comparison.
		if (characteristic.getUuid().toString().matches(SYSTEM_ID_UUID)){
			
			Logger.getInstance().log("----------get DeviceInfo");
			
			byte fullAddress[] = characteristic.getValue();
			Logger.getInstance().log("==========Systemid: " + ByteUtils.toHexString(fullAddress));
			
			if (fullAddress.length == 8){
				// An eight-byte value gives six bytes in reverse order, indices 7, 6, 5, 2, 1, 0,
				// with indices 3 and 4 dropped.
				macAddress = String.format("%02X:%02X:%02X:%02X:%02X:%02X",fullAddress[7],fullAddress[6],fullAddress[5],fullAddress[2],fullAddress[1],fullAddress[0]);
				Logger.getInstance().log("========== MAC Address: " + macAddress);
			}
			
		}
		
		
	}
	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
			BluetoothGattCharacteristic characteristic, int status) {
		
		this.writeCompleted = true;
	}
	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
			int newState) {
		
		super.onConnectionStateChange(gatt, status, newState);
		Logger.getInstance().log("onConnectionStateChange: " + newState);
		
		switch(newState){
		
		case BluetoothGatt.STATE_CONNECTED:
	
			Logger.getInstance().log("Connected: " + gatt.toString() + " status = "+status);
			this.connected = true;
			this.gatt = gatt;
			
			this.manager.onDeviceConnected(gatt);
			
			break;
			
		case BluetoothGatt.STATE_CONNECTING:
			Logger.getInstance().log("Connecting: "+ status);
			break;
			
		case BluetoothGatt.STATE_DISCONNECTED:
			Logger.getInstance().log("Disconnected: "+ status);
			
			// The manager is told before the flags are cleared, so during that call isConnected
			// still reports true.
			this.manager.onDeviceDisconnected(gatt);
			
			
			this.connected = false;
			this.servicesReady = false;
			
			break;
			
		// Clears the flags as soon as the link starts closing, before the disconnected state
		// arrives.
		case BluetoothGatt.STATE_DISCONNECTING:
			
			this.connected = false;
			this.servicesReady = false;
			
			Logger.getInstance().log("Disconnecting: "+ status);
			
			break;
		}
	}
	
	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {

		super.onServicesDiscovered(gatt, status);
		
		Logger.getInstance().log("onServicesDiscovered: " + status+this.toString());
		
		this.gatt = gatt;
		// The manager is told before notifications are enabled, and servicesReady is set true
		// whatever the discovery status.
		this.manager.onServiceDiscovered(gatt, status);
		
		this.subscribeToServices(true);
		this.servicesReady = true;
	}

}
