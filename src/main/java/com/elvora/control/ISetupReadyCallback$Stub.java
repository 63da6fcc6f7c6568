/*
 * Server side of the ISetupReadyCallback Binder interface. A subclass supplies QSSetupIsReady. The
 * constructor registers this object under the descriptor, asInterface converts an IBinder to the
 * callback, and onTransact unpacks transaction code 1 and calls QSSetupIsReady.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class ISetupReadyCallback$Stub extends Binder implements ISetupReadyCallback {
	private static final String DESCRIPTOR = "com.elvora.control.ISetupReadyCallback";
	static final int TRANSACTION_QSSetupIsReady = 1;

	public ISetupReadyCallback$Stub() {
		this.attachInterface(this, "com.elvora.control.ISetupReadyCallback");
	}

	/**
	 * Returns the local object when the binder is in this process. Otherwise it wraps the binder
	 * in SetupReadyCallbackProxy. A null binder gives null.
	 */
	public static ISetupReadyCallback asInterface(IBinder iBinder) {
		if (iBinder == null) {
			return null;
		}

		IInterface queryLocalInterface = iBinder.queryLocalInterface("com.elvora.control.ISetupReadyCallback");
		if ((queryLocalInterface != null) && (queryLocalInterface instanceof ISetupReadyCallback)) {
			return (ISetupReadyCallback) queryLocalInterface;
		}

		return new SetupReadyCallbackProxy(iBinder);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
		boolean b = true;
		// The position of default does not affect dispatch, because Java matches every case label
		// first.
		switch (code) {

			default: {
				b = super.onTransact(code, data, reply, flag);
				break;
			}

			case INTERFACE_TRANSACTION: {
				reply.writeString("com.elvora.control.ISetupReadyCallback");
				break;
			}

			// Enforces the descriptor, then reads one int status code and passes it on. No reply
			// is written.
			case TRANSACTION_QSSetupIsReady: {
				data.enforceInterface("com.elvora.control.ISetupReadyCallback");
				this.QSSetupIsReady(data.readInt());
				break;
			}

		}
		return b;
	}
}
