package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * One-method Binder callback that receives an int source type and an array of names.
 */
public interface BlasterDiscoveryCallback extends IInterface {
	void discoveryCompleted(int discoverySourceType, String[] names)
			throws RemoteException;
}
