/*
 * Binder callback interface that reports firmware-update progress and result, each as an integer.
 */
package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

public interface IFirmwareUpdateCallback
  extends IInterface
{
  void reportProgress(int progress)
    throws RemoteException;

  void reportResult(int result)
    throws RemoteException;
}
