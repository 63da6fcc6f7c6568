package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of the discovery callback. Subclasses implement discoveryCompleted, and Binder
 * routes transaction 1 to it.
 */
public abstract class PortalDiscoveryCallback$Stub extends Binder
  implements PortalDiscoveryCallback
{
  private static final String DESCRIPTOR = "com.elvora.control.PortalDiscoveryCallback";
  static final int TRANSACTION_discoveryCompleted = 1;

  public PortalDiscoveryCallback$Stub()
  {
    attachInterface(this, "com.elvora.control.PortalDiscoveryCallback");
  }

  /**
   * Returns the same-process object when one is registered, otherwise a proxy. A null binder
   * yields null.
   */
  public static PortalDiscoveryCallback asInterface(IBinder paramIBinder)
  {
    PortalDiscoveryCallback localPortalDiscoveryCallback;
    if (paramIBinder == null)
      localPortalDiscoveryCallback = null;
    else
    {
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.elvora.control.PortalDiscoveryCallback");
      if ((localIInterface != null) && ((localIInterface instanceof PortalDiscoveryCallback)))
        localPortalDiscoveryCallback = (PortalDiscoveryCallback)localIInterface;
      else
        localPortalDiscoveryCallback = new PortalDiscoveryCallbackProxy(paramIBinder);
    }
    return localPortalDiscoveryCallback;
  }

  @Override
  public IBinder asBinder()
  {
    return this;
  }

  @Override
  public boolean onTransact(int paramInt1, Parcel paramParcel1, Parcel paramParcel2, int paramInt2)
    throws RemoteException
  {
    boolean bool = true;
    switch (paramInt1)
    {
    case 1:
      // The interface token must match before the arguments are read, in the same order they were
      // written.
      paramParcel1.enforceInterface("com.elvora.control.PortalDiscoveryCallback");
      // The array arrives as null when the sender wrote a null array, so implementations must
      // handle both null and empty.
      discoveryCompleted(paramParcel1.readInt(), paramParcel1.createStringArray());
      break;
    // Binder.INTERFACE_TRANSACTION
    case 1598968902:
      paramParcel2.writeString("com.elvora.control.PortalDiscoveryCallback");
      break;
    default:
      bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      break;
    }
    return bool;
  }
}
