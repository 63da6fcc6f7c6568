package com.elvora.control;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Receiving side of the callback. Subclasses implement BatteryStatusUpdate, and Binder dispatches
 * incoming transactions to it.
 */
public abstract class IBatteryStatusCallback$Stub extends Binder
  implements IBatteryStatusCallback
{
  private static final String DESCRIPTOR = "com.elvora.control.IBatteryStatusCallback";
  static final int TRANSACTION_BatteryStatusUpdate = 1;

  public IBatteryStatusCallback$Stub()
  {
    attachInterface(this, "com.elvora.control.IBatteryStatusCallback");
  }

  /**
   * Returns the local object when the binder lives in this process, otherwise wraps it in a proxy.
   * A null binder yields null.
   */
  public static IBatteryStatusCallback asInterface(IBinder paramIBinder)
  {
    IBatteryStatusCallback localIBatteryStatusCallback;
    if (paramIBinder == null)
      localIBatteryStatusCallback = null;
    else
    {
      IInterface localIInterface = paramIBinder.queryLocalInterface("com.elvora.control.IBatteryStatusCallback");
      if ((localIInterface != null) && ((localIInterface instanceof IBatteryStatusCallback)))
        localIBatteryStatusCallback = (IBatteryStatusCallback)localIInterface;
      else
        localIBatteryStatusCallback = new IBatteryStatusCallbackProxy(paramIBinder);
    }
    return localIBatteryStatusCallback;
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
      // Rejects parcels written for another interface token before the int argument is read.
      paramParcel1.enforceInterface("com.elvora.control.IBatteryStatusCallback");
      BatteryStatusUpdate(paramParcel1.readInt());
      break;
    // Binder.INTERFACE_TRANSACTION
    case 1598968902:
      // Answers interface queries with the descriptor so remote callers can identify this binder.
      paramParcel2.writeString("com.elvora.control.IBatteryStatusCallback");
      break;
    default:
      bool = super.onTransact(paramInt1, paramParcel1, paramParcel2, paramInt2);
      break;
    }
    return bool;
  }
}
