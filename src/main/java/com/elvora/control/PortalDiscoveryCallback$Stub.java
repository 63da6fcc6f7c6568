/*
 * Server-side Binder base for the portal discovery callback: a subclass supplies
 * discoveryCompleted, and the constructor registers the object under the descriptor so
 * same-process callers get it directly. Incoming transactions are unpacked in onTransact and
 * dispatched to that method.
 */
package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class PortalDiscoveryCallback$Stub extends Binder
  implements PortalDiscoveryCallback
{
  private static final String DESCRIPTOR = "com.elvora.control.PortalDiscoveryCallback";
  static final int TRANSACTION_discoveryCompleted = 1;

  public PortalDiscoveryCallback$Stub()
  {
    attachInterface(this, DESCRIPTOR);
  }

  /**
   * Returns null for a null binder, the object itself when the binder lives in this process, and
   * otherwise a proxy wrapping the remote binder.
   */
  public static PortalDiscoveryCallback asInterface(IBinder obj)
  {
    PortalDiscoveryCallback callback;
    if (obj == null)
      callback = null;
    else
    {
      IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
      if ((iin != null) && ((iin instanceof PortalDiscoveryCallback)))
        callback = (PortalDiscoveryCallback)iin;
      else
        callback = new PortalDiscoveryCallbackProxy(obj);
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
    case TRANSACTION_discoveryCompleted:
      data.enforceInterface(DESCRIPTOR);
      // Arguments are read in the order they were written, the int source type first and then the
      // string array, which can arrive as null.
      discoveryCompleted(data.readInt(), data.createStringArray());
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
