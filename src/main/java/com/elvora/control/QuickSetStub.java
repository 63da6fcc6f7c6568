/*
 * Server-side base for the QuickSet binder interface: a subclass implements the IQuickSet methods
 * and this class dispatches incoming transactions to them. onTransact checks the interface token,
 * reads the arguments in the order QuickSetProxy writes them, calls the matching method, and
 * writes a no-exception header followed by the result. asInterface gives callers either the local
 * object itself, when the binder is a local object that attached an IQuickSet, or a QuickSetProxy
 * that marshals the same calls across processes.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class QuickSetStub extends Binder implements IQuickSet {

	/**
	 * Token written by the proxy and checked by enforceInterface in every method case; also the
	 * key attachInterface registers for queryLocalInterface.
	 */
	private static final String	DESCRIPTOR					= "com.elvora.control.IQuickSet";

	/**
	 * FIRST_CALL_TRANSACTION is 1, so these codes run from 1 to 15. QuickSetProxy sends the same
	 * numbers as literals, so both must change together. Each constant is named after the method
	 * its case calls.
	 */
	static final int			TRANSACTION_isSupported			= IBinder.FIRST_CALL_TRANSACTION;
    static final int			TRANSACTION_isEnabled        = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int			TRANSACTION_getSessionId		= IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int			TRANSACTION_findDevice		= IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int			TRANSACTION_getSetupValue      = IBinder.FIRST_CALL_TRANSACTION + 4;
    static final int			TRANSACTION_getDeviceNames        = IBinder.FIRST_CALL_TRANSACTION + 5;
    static final int			TRANSACTION_getDeviceOptions      = IBinder.FIRST_CALL_TRANSACTION + 6;
    static final int			TRANSACTION_getSetupOptions     = IBinder.FIRST_CALL_TRANSACTION + 7;
    static final int			TRANSACTION_getSetupNames    = IBinder.FIRST_CALL_TRANSACTION + 8;
    static final int			TRANSACTION_getSetupLabels      = IBinder.FIRST_CALL_TRANSACTION + 9;
    static final int			TRANSACTION_getSetupIds        = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int			TRANSACTION_getSetupCount		= IBinder.FIRST_CALL_TRANSACTION + 11;
	static final int			TRANSACTION_getSetupData			= IBinder.FIRST_CALL_TRANSACTION + 12;
	static final int			TRANSACTION_findDeviceWithExtra			= IBinder.FIRST_CALL_TRANSACTION + 13;
	static final int			TRANSACTION_hasSetup			= IBinder.FIRST_CALL_TRANSACTION + 14;

	/**
	 * attachInterface makes queryLocalInterface on this binder return this object, which is what
	 * lets asInterface skip the proxy in-process.
	 */
	public QuickSetStub() {
		this.attachInterface(this, DESCRIPTOR);
	}

	public static IQuickSet asInterface(IBinder obj) {
		// A null binder maps to a null interface rather than a proxy around nothing.
		if (obj == null) { return null; }
		IInterface	iin	= obj.queryLocalInterface(DESCRIPTOR);
		// The instanceof test guards against a local interface registered under the same
		// descriptor but of another type; such a binder falls through to a proxy.
		if ((iin != null) && (iin instanceof IQuickSet)) { return (IQuickSet) iin; }
		return new QuickSetProxy(obj);
	}

	@Override
	public IBinder asBinder() {
		// The stub is its own binder, so passing asBinder() to another process exposes this object
		// directly.
		return this;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		switch (code) {
			// INTERFACE_TRANSACTION is the framework's descriptor query; it answers with
			// DESCRIPTOR and no exception header.
			case INTERFACE_TRANSACTION:
				reply.writeString(DESCRIPTOR);
				return true;

			case TRANSACTION_getSessionId: {
				// enforceInterface reads the token first; a mismatched token throws
				// SecurityException before any argument is read.
				data.enforceInterface(DESCRIPTOR);

				String	recv	= getSessionId();

				// writeNoException must precede the result because QuickSetProxy calls
				// readException before reading the value.
				reply.writeNoException();
				reply.writeString(recv);
				return true;
			}

			case TRANSACTION_findDevice: {
				data.enforceInterface(DESCRIPTOR);

				String	arg0	= data.readString();
				String	arg1	= data.readString();
				String	arg2	= data.readString();
				String	arg3	= data.readString();
				String	arg4	= data.readString();

				Device	recv	= findDevice(arg0, arg1, arg2, arg3, arg4);

				reply.writeNoException();
				// 1 then the Device, or 0 alone, is the null marker QuickSetProxy.findDevice
				// checks.
				if (recv != null) {
					reply.writeInt(1);
					// PARCELABLE_WRITE_RETURN_VALUE tells the Device it is written as a return
					// value.
					recv.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				} else {
					reply.writeInt(0);
				}
				return true;
			}

            case TRANSACTION_findDeviceWithExtra: {
                data.enforceInterface(DESCRIPTOR);

                // Six strings are read in the order findDeviceWithExtra writes them in
                // QuickSetProxy, the sixth being codeset2.
                String	arg0	= data.readString();
                String	arg1	= data.readString();
                String	arg2	= data.readString();
                String	arg3	= data.readString();
                String	arg4	= data.readString();
                String	arg5	= data.readString();

                Device	recv	= findDeviceWithExtra(arg0, arg1, arg2, arg3, arg4, arg5);

                reply.writeNoException();
                if (recv != null) {
                    reply.writeInt(1);
                    recv.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                } else {
                    reply.writeInt(0);
                }
                return true;
            }

            case TRANSACTION_isSupported: {
				data.enforceInterface(DESCRIPTOR);

				String	arg0	= data.readString();

				boolean	recv	= isSupported(arg0);

				reply.writeNoException();
				// Booleans travel as ints; the proxy treats any non-zero value as true.
				reply.writeInt(recv ? 1 : 0);
				return true;
			}
			
			case TRANSACTION_isEnabled: {
				data.enforceInterface(DESCRIPTOR);
				
				boolean	recv	= isEnabled();
				
				reply.writeNoException();
				reply.writeInt(recv ? 1 : 0);
				return true;
			}
			
			case TRANSACTION_hasSetup: {
				data.enforceInterface(DESCRIPTOR);

				// hasSetup reads one int, the setupId written by QuickSetProxy.hasSetup.
				int	arg0	= data.readInt();

				boolean	recv	= hasSetup(arg0);

				reply.writeNoException();
				reply.writeInt(recv ? 1 : 0);
				return true;
			}

            case TRANSACTION_getDeviceNames: {
				data.enforceInterface(DESCRIPTOR);

				String	arg0	= data.readString();

				String[]	recv	= getDeviceNames(arg0);

				reply.writeNoException();
				// A null array is written as length -1, which the proxy's createStringArray turns
				// back into null.
				reply.writeStringArray(recv);
				return true;
			}

			case TRANSACTION_getDeviceOptions: {
				data.enforceInterface(DESCRIPTOR);

				String	arg0	= data.readString();
				String	arg1	= data.readString();
				String	arg2	= data.readString();

				String[]	recv	= getDeviceOptions(arg0, arg1, arg2);

				reply.writeNoException();
				reply.writeStringArray(recv);
				return true;
			}

			case TRANSACTION_getSetupOptions: {
				data.enforceInterface(DESCRIPTOR);

				int		arg0	= data.readInt();
				String	arg1	= data.readString();
				String	arg2	= data.readString();

				String[]	recv	= getSetupOptions(arg0, arg1, arg2);

				reply.writeNoException();
				reply.writeStringArray(recv);
				return true;
			}
			
			case TRANSACTION_getSetupValue: {
                data.enforceInterface(DESCRIPTOR);

                // getSetupValue is the only case here that reads a string before an int.
                String arg0 = data.readString();
                int arg1 = data.readInt();

                String recv = getSetupValue(arg0, arg1);

                reply.writeNoException();
                reply.writeString(recv);
                return true;
            }

            case TRANSACTION_getSetupNames: {
                data.enforceInterface(DESCRIPTOR);

                int arg0 = data.readInt();
                String arg1 = data.readString();

                String[] recv = getSetupNames(arg0, arg1);

                reply.writeNoException();
                reply.writeStringArray(recv);
                return true;
            }
			
			case TRANSACTION_getSetupLabels: {
				data.enforceInterface(DESCRIPTOR);
				
				int		arg0	= data.readInt();
				String	arg1	= data.readString();
				
				String[]	recv	= getSetupLabels(arg0, arg1);
				
				reply.writeNoException();
				reply.writeStringArray(recv);
                return true;
			}

			case TRANSACTION_getSetupIds: {
				data.enforceInterface(DESCRIPTOR);

				int		arg0	= data.readInt();
				String	arg1	= data.readString();

				int[]	recv	= getSetupIds(arg0, arg1);

				reply.writeNoException();
				// writeIntArray mirrors the proxy's createIntArray.
				reply.writeIntArray(recv);
                return true;
			}

			case TRANSACTION_getSetupCount: {
				data.enforceInterface(DESCRIPTOR);

				int		arg0	= data.readInt();
				String	arg1	= data.readString();

				int	recv	= getSetupCount(arg0, arg1);

				reply.writeNoException();
				reply.writeInt(recv);
				return true;
			}

            case TRANSACTION_getSetupData: {
				data.enforceInterface(DESCRIPTOR);

				String	arg0	= data.readString();
				String	arg1	= data.readString();

				byte[]	recv	= getSetupData(arg0, arg1);

				reply.writeNoException();
				// writeByteArray sends the length then the bytes; null goes as length -1.
				reply.writeByteArray(recv);
				return true;
			}

			default:
				// Unknown codes go to Binder.onTransact, which handles framework codes and returns
				// false for the rest.
				return super.onTransact(code, data, reply, flags);
		}
	}
}
