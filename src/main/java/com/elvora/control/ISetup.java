package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.Map;

/**
 * Binder interface for a setup service. Most methods address an entry by a leading long plus a
 * String section, sometimes with an int index or offset, and return a Device, names, labels,
 * bytes, a Map or an int result. Readiness can be checked with isSetupReady or delivered through
 * an ISetupReadyCallback. startDiscovery takes a BlasterDiscoveryCallback. Every call may throw
 * RemoteException.
 */
public interface ISetup extends IInterface {

	int getVersion() throws RemoteException;

	int getCount() throws RemoteException;

	int getMode() throws RemoteException;

	Device getDevice(long device, String section) throws RemoteException;

	/**
	 * getDeviceAt, getDeviceLabelsAt, countDevicesAt and getDeviceModeAt each add an int index or
	 * offset to the matching call that lacks one.
	 */
	Device getDeviceAt(long device, String section, int index)
			throws RemoteException;

	String[] getDeviceNames(long context, String section)
			throws RemoteException;

	/**
	 * Returns a raw Map, so key and value types are not checked at compile time and callers must
	 * cast.
	 */
	Map getDeviceMap(long device, String section) throws RemoteException;

	byte[] getDeviceData(long device, String section) throws RemoteException;

	long getLastUpdateTime() throws RemoteException;

	int updateDevice(long device, String section, int deviceId, String xml)
			throws RemoteException;

	int deleteDevice(long device, String section) throws RemoteException;

	int deleteDeviceAt(long device, String section, int offset)
			throws RemoteException;

	String[] getDeviceLabels(long context, String section)
			throws RemoteException;

	String[] getDeviceOptions(long context, String section, int offset)
			throws RemoteException;

	/**
	 * Takes the same long and String as getDeviceMap plus three more ints, and likewise returns a
	 * raw Map.
	 */
	Map getDeviceMapRange(long device, String section, int code, int offset,
			int count) throws RemoteException;

	int getStatus() throws RemoteException;

	int getStatusFor(int device) throws RemoteException;

	int getStatusForContext(long context) throws RemoteException;

	int getDeviceMode(long context, String section) throws RemoteException;

	int setDeviceType(long context, String code, int deviceType)
			throws RemoteException;

	int setDeviceBrand(long device, String brand, int codeset,
			String deviceInfo) throws RemoteException;

	int setDeviceCodeSet(long context, String section, int codeset, String and,
			int indexBeginning, int indexEnding) throws RemoteException;

	/**
	 * Takes the same arguments as setDeviceCodeSet plus a trailing boolean.
	 */
	int setDeviceCodeSetWithFlag(long context, String section, int codeset,
			String and, int indexBeginning, int indexEnding, boolean offset)
			throws RemoteException;

	/**
	 * The callback's discoveryCompleted receives an int source type and a String array.
	 */
	int startDiscovery(long device, String section, BlasterDiscoveryCallback cb)
			throws RemoteException;

	int setDeviceName(long deviceName, String section) throws RemoteException;

	Device findDeviceByCode(long context, String code, int newCode, String section)
			throws RemoteException;

	Device findDeviceByName(long context, String section, String name)
			throws RemoteException;

	String getSetupVersion() throws RemoteException;

	String getDeviceDescription(long context, String section)
			throws RemoteException;

	/**
	 * Paired with unregisterReadyCallback. The callback's QSSetupIsReady receives an int status
	 * code.
	 */
	void registerReadyCallback(ISetupReadyCallback callback) throws RemoteException;

	String[] getDeviceLabelsAt(long context, String section, int offset)
			throws RemoteException;

	void unregisterReadyCallback(ISetupReadyCallback callback)
			throws RemoteException;

	int setDeviceProperty(long context, String section, String codeset)
			throws RemoteException;

	int countDevices(long context, String section) throws RemoteException;

	int countDevicesAt(long context, String section, int offset)
			throws RemoteException;

	boolean isValidName(String section) throws RemoteException;

	String[] getDeviceAliases(long context, String section)
			throws RemoteException;

	Device createDevice(long context, String from, String section, String type,
			String brand, String model) throws RemoteException;

	int[] getDeviceIds(long context, String section, int type)
			throws RemoteException;

	String getDeviceValue(long context, String section) throws RemoteException;

	/**
	 * A direct readiness check that sits alongside the ready callback.
	 */
	boolean isSetupReady() throws RemoteException;

	Device[] getDevicesByName(String s) throws RemoteException;

	int getDeviceModeAt(long context, String section, int index)
			throws RemoteException;

	int setDeviceEnabled(long context, String section, boolean flag)
			throws RemoteException;

	String getDeviceList() throws RemoteException;

	boolean isDeviceActive(long context, String section, int index)
			throws RemoteException;
}
