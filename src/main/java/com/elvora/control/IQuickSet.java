/*
 * Binder interface for a setup service. It reports a session id and whether the service is
 * enabled, checks support for a type, and fetches setup data as bytes. It returns ids, names,
 * labels and options for a category or type, and finds a Device from type, brand, codeset and file
 * strings. Every method may throw RemoteException.
 */
package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

public interface IQuickSet extends IInterface {

	String getSessionId() throws RemoteException;

	boolean isSupported(String type) throws RemoteException;

	byte[] getSetupData(String type, String filename) throws RemoteException;

	Device findDevice(String type, String brand, String codeset, String into,
			String file) throws RemoteException;

	/**
	 * Same as findDevice plus a trailing description string.
	 */
	Device findDeviceWithExtra(String type, String brand, String codeset, String into,
			String file, String deviceDescription) throws RemoteException;

	String getSetupValue(String type, int category) throws RemoteException;

	boolean hasSetup(int category) throws RemoteException;

	/**
	 * The int and String arguments here match the first two of getSetupOptions.
	 */
	int getSetupCount(int support, String system) throws RemoteException;

	String[] getSetupOptions(int support, String system, String k)
			throws RemoteException;

	String[] getDeviceOptions(String type, String brand, String filter)
			throws RemoteException;

	boolean isEnabled() throws RemoteException;

	int[] getSetupIds(int category, String type) throws RemoteException;

	String[] getSetupNames(int category, String type) throws RemoteException;

	String[] getDeviceNames(String into) throws RemoteException;

	String[] getSetupLabels(int category, String type) throws RemoteException;
}
