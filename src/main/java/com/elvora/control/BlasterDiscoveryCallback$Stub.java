/*
 * Server side of the discovery callback Binder interface. A subclass supplies discoveryCompleted.
 * The constructor registers this object under the descriptor, asInterface turns an IBinder into a
 * callable callback, and onTransact unpacks incoming transactions and calls discoveryCompleted.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class BlasterDiscoveryCallback$Stub extends Binder implements
		BlasterDiscoveryCallback {
	private static final String DESCRIPTOR = "com.elvora.control.BlasterDiscoveryCallback";

	static final int TRANSACTION_discoveryCompleted = 1;

	public BlasterDiscoveryCallback$Stub() {
		attachInterface(this, DESCRIPTOR);
	}

	/**
	 * Returns the local object when the binder lives in this process. Otherwise it wraps the
	 * binder in BlasterDiscoveryCallbackProxy. A null binder yields null.
	 */
	public static BlasterDiscoveryCallback asInterface(IBinder obj) {
		if (obj == null) {
			return null;
		}
		IInterface localInterface = obj.queryLocalInterface(DESCRIPTOR);
		return localInterface instanceof BlasterDiscoveryCallback ? (BlasterDiscoveryCallback) localInterface
				: new BlasterDiscoveryCallbackProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException {
		boolean b = true;
		switch (code) {
		case INTERFACE_TRANSACTION:
			reply.writeString(DESCRIPTOR);
			break;

		// Checks the descriptor, then reads the int and the string array in that order, so the
		// sender must write them in the same order. No reply data is written.
		case TRANSACTION_discoveryCompleted:
			data.enforceInterface(DESCRIPTOR);
			discoveryCompleted(data.readInt(), data.createStringArray());
			break;

		default:
			b = super.onTransact(code, data, reply, flags);
			break;
		}

		return b;
	}
}
