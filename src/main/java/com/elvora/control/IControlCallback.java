package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * One-method Binder callback with no arguments, called through its stub's onTransact.
 */
public interface IControlCallback extends IInterface {
	void devicesChanged() throws RemoteException;
}
