/*
 * Defines a binder interface for a buffer that is written at an offset, read back whole and sized.
 */
package com.elvora.protocol.rapi;

import android.os.IInterface;
import android.os.RemoteException;

public interface IRAPIDataStructure extends IInterface {

	public abstract boolean write(byte[] buffer, int offset)
			throws RemoteException;

	public abstract byte[] read() throws RemoteException;

	public abstract int getLength() throws RemoteException;

}
