package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

/**
 * Binder callback for firmware update progress values and result codes.
 */
public abstract interface IFirmwareUpdateCallback
  extends IInterface
{
  public abstract void reportProgress(int paramInt)
    throws RemoteException;

  public abstract void reportResult(int paramInt)
    throws RemoteException;
}
