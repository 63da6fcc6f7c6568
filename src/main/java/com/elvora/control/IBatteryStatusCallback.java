package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback that receives a single battery status value from the remote side.
 */
public abstract interface IBatteryStatusCallback
  extends IInterface
{
  public abstract void BatteryStatusUpdate(int paramInt)
    throws RemoteException;
}
