/*
 * Forwards a discovery result to a callback in another process: discoveryCompleted writes the
 * interface token, the source type and the names, then makes transaction 1 one-way, so the call
 * returns without waiting for the other side.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class BlasterDiscoveryCallbackProxy implements BlasterDiscoveryCallback {

	private IBinder	remote;

	BlasterDiscoveryCallbackProxy(IBinder remote) {
		this.remote	= remote;
	}

    @Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void discoveryCompleted(int discoverySourceType, String[] names) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.BlasterDiscoveryCallback");
			send.writeInt(discoverySourceType);
			send.writeStringArray(names);
			// No reply parcel is passed because a one-way call gets none; the finally block
			// recycles the parcel even when transact throws.
			remote.transact(1, send, null, IBinder.FLAG_ONEWAY);
		} finally {
			send.recycle();
		}
	}
}
