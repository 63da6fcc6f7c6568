/*
 * Client-side binder proxy for the QuickSet interface, which QuickSetStub.asInterface hands out
 * when the binder has no local IQuickSet. Each method writes the interface token and its arguments
 * in a fixed order, sends a blocking transaction whose code equals one of the stub's TRANSACTION_
 * constants, rethrows any remote exception with readException, and then reads the reply in the
 * order the stub wrote it. Results that may be absent, such as Device, come back behind an int
 * marker. Both parcels are recycled in finally blocks.
 */
package com.elvora.control;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

class QuickSetProxy implements IQuickSet {

	/**
	 * Binder returned by asBinder and used for every transaction.
	 */
	private IBinder	remote;

	QuickSetProxy(IBinder remote) {
		this.remote	= remote;
	}

    @Override
	public boolean isSupported(String text) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeString(text);

			// Code 1 is TRANSACTION_isSupported (FIRST_CALL_TRANSACTION + 0). Every literal code in
			// this class must equal the stub constant whose case calls the same method.
			remote.transact(1, send, recv, 0);
			recv.readException();
			// The stub writes booleans as 1 or 0; any non-zero int reads as true.
			return recv.readInt() != 0;
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public String getSessionId() throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			// Code 3 reaches the stub's TRANSACTION_getSessionId case.
			remote.transact(3, send, recv, 0);
			recv.readException();
			// The stub writes the session id with writeString, so a null result travels back as
			// null.
			return recv.readString();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	public String getInterfaceDescriptor() {
		return "com.elvora.control.IQuickSet";
	}

	@Override
	public String[] getDeviceOptions(String mfg, String model, String type) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeString(mfg);
			send.writeString(model);
			send.writeString(type);

			// Code 7 is TRANSACTION_getDeviceOptions; the stub reads the three strings as arg0 to
			// arg2 in this same order, so swapping writes would swap parameters silently.
			remote.transact(7, send, recv, 0);
			recv.readException();
			// createStringArray returns null when the stub wrote a null array (length -1).
			return recv.createStringArray();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	@Override
	public String[] getDeviceNames(String mfg) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeString(mfg);

			// Code 6 is TRANSACTION_getDeviceNames.
			remote.transact(6, send, recv, 0);
			recv.readException();
			return recv.createStringArray();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	@Override
	public String[] getSetupOptions(int uei, String mfg, String model) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			// The int goes first because the stub reads readInt before readString for
			// getSetupOptions; code 8 selects that case.
			send.writeInt(uei);
			send.writeString(mfg);
			send.writeString(model);

			remote.transact(8, send, recv, 0);
			recv.readException();
			return recv.createStringArray();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	@Override
	public String[] getSetupNames(int uei, String mfg) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeInt(uei);
			send.writeString(mfg);

			// Code 9 reaches TRANSACTION_getSetupNames, which reads one int then one string.
			remote.transact(9, send, recv, 0);
			recv.readException();
			return recv.createStringArray();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	@Override
	public String[] getSetupLabels(int mfg, String type) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			// mfg is an int here, unlike the String mfg of nearby methods, and the stub reads it
			// with readInt.
			send.writeInt(mfg);
			send.writeString(type);

			// Code 10 is TRANSACTION_getSetupLabels.
			remote.transact(10, send, recv, 0);
			recv.readException();
			return recv.createStringArray();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	@Override
	public int[] getSetupIds(int search, String text) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeInt(search);
			send.writeString(text);

			// Code 11 is TRANSACTION_getSetupIds; the reply is an int array, rebuilt with
			// createIntArray.
			remote.transact(11, send, recv, 0);
			recv.readException();
			return recv.createIntArray();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

	@Override
	public Device findDevice(String mfg, String model, String category, String type, String codeset) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeString(mfg);
			send.writeString(model);
			send.writeString(category);
			send.writeString(type);
			send.writeString(codeset);

			// Code 4 is TRANSACTION_findDevice; the stub reads these five strings in the order
			// written above.
			remote.transact(4, send, recv, 0);
			recv.readException();
            // The stub writes 1 followed by the Device, or just 0 for null; the Device is built
            // before finally recycles recv.
            if (recv.readInt() != 0) {
                return Device.CREATOR.createFromParcel(recv);
            }
		} finally {
			recv.recycle();
			send.recycle();
		}
        // Reached when the marker was 0, meaning the stub's findDevice returned null.
        return null;
	}

	@Override
	public Device findDeviceWithExtra(String mfg, String model, String category, String type, String codeset, String codeset2) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeString(mfg);
			send.writeString(model);
			send.writeString(category);
			send.writeString(type);
			send.writeString(codeset);
			send.writeString(codeset2);

			// Code 14 is TRANSACTION_findDeviceWithExtra; codeset2 is written last to match the
			// stub's sixth read.
			remote.transact(14, send, recv, 0);
			recv.readException();
            // Same marker rule as findDevice: 0 yields null at the end of the method.
            if (recv.readInt() != 0) {
                return Device.CREATOR.createFromParcel(recv);
            }
		} finally {
			recv.recycle();
			send.recycle();
		}
        return null;
	}

	@Override
	public int getSetupCount(int index, String mfg) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeInt(index);
			send.writeString(mfg);

			// Code 12 is TRANSACTION_getSetupCount; the count comes back as a plain int.
			remote.transact(12, send, recv, 0);
			recv.readException();
			return recv.readInt();
		} finally {
			recv.recycle();
			send.recycle();
		}
	}
	
	@Override
	public boolean isEnabled() throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			// Code 2 is TRANSACTION_isEnabled.
			remote.transact(2, send, recv, 0);
			recv.readException();
			return recv.readInt() != 0;
		} finally {
			recv.recycle();
			send.recycle();
		}
	}
	
	@Override
	public boolean hasSetup(int setupId) throws RemoteException {
		Parcel	send	= Parcel.obtain();
		Parcel	recv	= Parcel.obtain();
		try {
			send.writeInterfaceToken("com.elvora.control.IQuickSet");

			send.writeInt(setupId);

			// Code 15 reaches the stub's TRANSACTION_hasSetup case, not the isEnabled method above.
			remote.transact(15, send, recv, 0);
			recv.readException();
			return recv.readInt() != 0;
		} finally {
			recv.recycle();
			send.recycle();
		}
	}

    @Override
	public byte[] getSetupData(String mfg, String key) throws RemoteException {
        Parcel	send	= Parcel.obtain();
        Parcel	recv	= Parcel.obtain();
        try {
            send.writeInterfaceToken("com.elvora.control.IQuickSet");

            send.writeString(mfg);
            send.writeString(key);

            // Code 13 is TRANSACTION_getSetupData; both strings go in the order the stub reads
            // arg0 and arg1.
            remote.transact(13, send, recv, 0);
            recv.readException();
            // createByteArray returns null if the stub wrote a null array.
            return recv.createByteArray();
        } finally {
            recv.recycle();
            send.recycle();
        }
    }
	
	@Override
    public String getSetupValue(String mfg, int key) throws RemoteException {
        Parcel	send	= Parcel.obtain();
        Parcel	recv	= Parcel.obtain();
        try {
            send.writeInterfaceToken("com.elvora.control.IQuickSet");

            send.writeString(mfg);
            send.writeInt(key);

            // Code 5 is TRANSACTION_getSetupValue. The string goes before the int, in the same order
            // the stub reads them.
            remote.transact(5, send, recv, 0);
            recv.readException();
            // readString mirrors the stub's writeString of the setup value.
            return recv.readString();
        } finally {
            recv.recycle();
            send.recycle();
        }
    }

	@Override
	public IBinder asBinder() {
		return remote;
	}

}
