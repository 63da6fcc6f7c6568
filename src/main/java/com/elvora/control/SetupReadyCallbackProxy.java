/*
 * Client-side binder proxy for the setup-ready callback. QSSetupIsReady packs the interface token
 * and the status into a Parcel and sends it one-way to the remote binder.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class SetupReadyCallbackProxy implements ISetupReadyCallback {

    private IBinder binder;

    SetupReadyCallbackProxy(IBinder remote) {
        binder = remote;
    }

    @Override
    public IBinder asBinder() {
        return binder;
    }

    /**
     * @return the name of the interface of this class.
     */
    public String getDescriptor() {
        // The receiving stub checks the token against this descriptor, so the two must match.
        return "com.elvora.control.ISetupReadyCallback";
    }

    @Override
    public void QSSetupIsReady(int status) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken("com.elvora.control.ISetupReadyCallback");
            data.writeInt(status);
            // Transaction code 1 must match the code the remote stub maps to this method.
            // FLAG_ONEWAY returns at once, so no reply parcel is passed.
            binder.transact(1, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The Parcel is recycled in finally so a failed transact does not leak it back from
            // the pool.
            data.recycle();
        }
    }

}
