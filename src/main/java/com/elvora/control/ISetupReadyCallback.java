package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * One-method Binder callback that receives an int status code.
 */
public interface ISetupReadyCallback extends IInterface {
	void QSSetupIsReady(int nStatusCode) throws RemoteException;
}
