package com.elvora.control;

import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

/**
 * Binder interface for looking up entries by offset, name or connection handle, reporting status,
 * and sending commands given as strings. The send variants add a repeat duration, a delay, a
 * target name, raw bytes, or a whole list. Every method may throw RemoteException.
 */
public interface IBlaster extends IInterface {

	public abstract String getNameAt(int offset) throws RemoteException;

	public abstract int getStatusCode(int connectionHandle)
			throws RemoteException;

	public abstract boolean isReady() throws RemoteException;

	public abstract int[] getIds() throws RemoteException;

	public abstract int[] getIdsForName(String deviceName)
			throws RemoteException;

	public abstract int getVersion() throws RemoteException;

	public abstract int getDeviceIdByName(String offset)
			throws RemoteException;

	public abstract int getCount() throws RemoteException;

	public abstract boolean isConnected() throws RemoteException;

	public abstract int sendCommand(String pCommand) throws RemoteException;

	public abstract int sendCommandWithRepeat(String pCommand, int pDuration)
			throws RemoteException;

	public abstract int sendCommandWithRepeatAndDelay(String pCommand,
			int pDuration, int pDelayMillis) throws RemoteException;

	public abstract int sendNamedCommand(String pDeviceName, String pCommand)
			throws RemoteException;

	public abstract int sendRawData(String pCommand, byte[] rawData)
			throws RemoteException;

	/**
	 * The list is raw-typed, so its element type is not checked at compile time.
	 */
	public abstract int sendBatch(List pCommands) throws RemoteException;
}
