package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface that reports a version and a device count, sends one or many IRAction values,
 * looks up devices and their names or labels, and manages IControlCallback registrations.
 */
public interface IControl extends IInterface {
	int getVersionCode() throws RemoteException;

	int getDeviceCount() throws RemoteException;

	int sendAction(IRAction i) throws RemoteException;

	int sendRepeatAction(IRAction i) throws RemoteException;

	/**
	 * A raw List, so nothing at compile time ties its elements to IRAction.
	 */
	int sendActions(List list) throws RemoteException;

	Device getDevice(int offset) throws RemoteException;

	String[] getNames(int[] deviceIds) throws RemoteException;

	String getDeviceName(int deviceId) throws RemoteException;

	String getDeviceLabel(int deviceId) throws RemoteException;

	void registerCallback(IControlCallback cback) throws RemoteException;

	void unregisterCallback(IControlCallback cback) throws RemoteException;

	Device[] getDevices() throws RemoteException;
}
