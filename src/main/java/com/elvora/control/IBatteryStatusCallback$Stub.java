/*
 * Server-side Binder base for the battery status callback: a subclass supplies
 * BatteryStatusUpdate, and the constructor registers the object under the descriptor so
 * same-process callers get it directly. Incoming transactions are unpacked in onTransact and
 * dispatched to that method.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class IBatteryStatusCallback$Stub extends Binder
  implements IBatteryStatusCallback
{
  private static final String DESCRIPTOR = "com.elvora.control.IBatteryStatusCallback";
  static final int TRANSACTION_BatteryStatusUpdate = 1;

  public IBatteryStatusCallback$Stub()
  {
    attachInterface(this, DESCRIPTOR);
  }

  /**
   * Returns null for a null binder, the object itself when the binder lives in this process, and
   * otherwise a proxy wrapping the remote binder.
   */
  public static IBatteryStatusCallback asInterface(IBinder obj)
  {
    IBatteryStatusCallback callback;
    if (obj == null)
      callback = null;
    else
    {
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof IBatteryStatusCallback)))
        callback = (IBatteryStatusCallback)iin;
      else
        callback = new IBatteryStatusCallbackProxy(obj);
    }
    return callback;
  }

  @Override
  public IBinder asBinder()
  {
    return this;
  }

  @Override
  public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
    throws RemoteException
  {
    boolean handled = true;
    switch (code)
    {
    case TRANSACTION_BatteryStatusUpdate:
      // enforceInterface rejects a parcel whose leading interface token differs from the
      // descriptor; nothing is written to the reply.
      data.enforceInterface(DESCRIPTOR);
      BatteryStatusUpdate(data.readInt());
      break;
    case INTERFACE_TRANSACTION:
      reply.writeString(DESCRIPTOR);
      break;
    default:
      handled = super.onTransact(code, data, reply, flags);
      break;
    }
    return handled;
  }
}
