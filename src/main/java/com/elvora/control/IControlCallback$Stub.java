/*
 * Server side of the IControlCallback Binder interface. A subclass supplies devicesChanged, and
 * onTransact calls it when transaction code 1 arrives. The constructor attaches this object under
 * the same descriptor string that asInterface queries and onTransact enforces.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IControlCallback$Stub extends Binder implements IControlCallback {
	private static final String DESCRIPTOR = "com.elvora.control.IControlCallback";
	static final int TRANSACTION_devicesChanged = 1;

	public IControlCallback$Stub() {
		this.attachInterface(this, "com.elvora.control.IControlCallback");
	}

	/**
	 * Returns the in-process object if one is registered under the descriptor. Otherwise it wraps
	 * the binder in ControlCallbackProxy. A null binder gives null.
	 */
	public static IControlCallback asInterface(IBinder iBinder) {
		if (iBinder == null) {
			return null;
		}

		IInterface queryLocalInterface = iBinder.queryLocalInterface("com.elvora.control.IControlCallback");
		if ((queryLocalInterface != null) && (queryLocalInterface instanceof IControlCallback)) {
			return (IControlCallback) queryLocalInterface;
		}

		return new ControlCallbackProxy(iBinder);
	}

	@Override
	public IBinder asBinder() {
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flag) throws RemoteException {
		boolean b = true;
		// Listing default first does not change dispatch, because a switch tries every case label
		// before falling back to default.
		switch (code) {

			default: {
				b = super.onTransact(code, data, reply, flag);
				break;
			}

			case INTERFACE_TRANSACTION: {
				reply.writeString("com.elvora.control.IControlCallback");
				break;
			}

			// Enforces the descriptor before dispatching. The call carries no arguments and writes
			// no reply.
			case TRANSACTION_devicesChanged: {
				data.enforceInterface("com.elvora.control.IControlCallback");
				this.devicesChanged();
				break;
			}

		}
		return b;
	}
}
