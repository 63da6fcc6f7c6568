/*
 * Binder callback interface that delivers one integer battery status update.
 */
package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

public interface IBatteryStatusCallback
  extends IInterface
{
  void BatteryStatusUpdate(int status)
    throws RemoteException;
}
