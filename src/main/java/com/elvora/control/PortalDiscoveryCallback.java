package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

public abstract interface PortalDiscoveryCallback
  extends IInterface
{
  /**
   * Delivers an int and a string array when discovery completes.
   */
  public abstract void discoveryCompleted(int paramInt, String[] paramArrayOfString)
    throws RemoteException;
}
