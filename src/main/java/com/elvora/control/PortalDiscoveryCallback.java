/*
 * Binder callback interface that delivers a discovery source type and an array of found names.
 */
package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

public interface PortalDiscoveryCallback
  extends IInterface
{
  void discoveryCompleted(int discoverySourceType, String[] names)
    throws RemoteException;
}
