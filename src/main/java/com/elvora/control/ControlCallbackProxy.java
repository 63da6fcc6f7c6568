/*
 * Client-side binder proxy for callbacks: devicesChanged sends only the interface token as
 * transaction code 1 on the wrapped binder.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class ControlCallbackProxy implements IControlCallback {

	private IBinder	remote;

	ControlCallbackProxy(IBinder remote) {
		this.remote	= remote;
	}

	public String getInterfaceDescriptor() {
		return "com.elvora.control.IControlCallback";
	}

    @Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void devicesChanged() throws RemoteException {
		Parcel	send	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControlCallback");

			// FLAG_ONEWAY with no reply parcel returns without waiting for the receiver.
			remote.transact(1, send, null, IBinder.FLAG_ONEWAY);
		} finally {
			send.recycle();
		}
	}
}
