/*
 * Client-side binder proxy for the control interface: each method packs the interface token and
 * its arguments into a pooled Parcel, sends a blocking transaction with a fixed numeric code, then
 * unpacks the reply. Codes run 1 to 12 and, together with the write order of arguments, must match
 * what the receiving binder reads. Replies first pass through readException, so a remote failure
 * surfaces as a thrown exception before any result is read. Both parcels go back to the pool in
 * finally blocks, whatever the outcome.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

class ControlProxy implements IControl {

	/**
	 * Binder of the remote object; every call transacts on it and asBinder hands it back
	 * unchanged.
	 */
	private IBinder	remote;

	ControlProxy(IBinder remote) {
		this.remote	= remote;
	}

    @Override
	public int getDeviceCount() throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			// Flags 0 makes the call block until the remote side writes its reply into recv.
			remote.transact(4, send, recv, 0);
			// Rethrows any exception the remote side recorded; it must come before reading the
			// result because it consumes the reply header.
			recv.readException();
			return recv.readInt();
		} finally {
			// recv and send must not be touched after recycle; the return value was already read
			// out above.
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public int sendAction(IRAction action) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

            // A 1 or 0 marker tells the receiver whether an action follows, so a null action
            // travels as a single 0.
            if (action != null) {
                send.writeInt(1);
                action.writeToParcel(send, 0);
            } else {
                send.writeInt(0);
            }

			remote.transact(1, send, recv, 0);
			recv.readException();
			return recv.readInt();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public int sendRepeatAction(IRAction action) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

            if (action != null) {
                send.writeInt(1);
                action.writeToParcel(send, 0);
            } else {
                send.writeInt(0);
            }

			remote.transact(2, send, recv, 0);
			recv.readException();
			return recv.readInt();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public int sendActions(@SuppressWarnings("rawtypes") List actions) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			// writeTypedList writes a length prefix then each element; a null list is sent as
			// length -1.
			send.writeTypedList(actions);

			remote.transact(3, send, recv, 0);
			recv.readException();
			return recv.readInt();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	public String getInterfaceDescriptor() {
		return "com.elvora.control.IControl";
	}

    @Override
	public String getDeviceName(int device) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			send.writeInt(device);

			remote.transact(5, send, recv, 0);
			recv.readException();
			return recv.readString();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public String getDeviceLabel(int device) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			send.writeInt(device);

			remote.transact(6, send, recv, 0);
			recv.readException();
			return recv.readString();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public String[] getNames(int[] devices) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			// writeIntArray sends the length then each int; a null array becomes length -1.
			send.writeIntArray(devices);

			remote.transact(7, send, recv, 0);
			recv.readException();
			return recv.createStringArray();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public Device[] getDevices() throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			remote.transact(8, send, recv, 0);
			recv.readException();
			return recv.createTypedArray(Device.CREATOR);
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public int getVersionCode() throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			remote.transact(9, send, recv, 0);
			recv.readException();
			return recv.readInt();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public Device getDevice(int device) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			send.writeInt(device);

			remote.transact(10, send, recv, 0);
			recv.readException();
            // Zero is the marker for a null Device; any other value means a Device follows, built
            // before the finally block recycles recv.
            if ( 0 != recv.readInt() ) {
                return Device.CREATOR.createFromParcel(recv);
            }
		} finally {
			recv.recycle();
			send.recycle();
		}
        // Reached only when the marker was 0.
        return null;
	}

    @Override
	public IBinder asBinder() {
		return remote;
	}

	@Override
	public void registerCallback(IControlCallback callback) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			// Only the callback's binder crosses the process boundary; a null callback is sent as
			// a null binder.
			send.writeStrongBinder(callback != null ? callback.asBinder() : null);

			remote.transact(11, send, recv, 0);
			recv.readException();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	@Override
	public void unregisterCallback(IControlCallback callback) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IControl");

			send.writeStrongBinder(callback != null ? callback.asBinder() : null);

			remote.transact(12, send, recv, 0);
			recv.readException();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}
}
