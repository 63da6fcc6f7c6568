/*
 * Serves the control interface as an Android Binder: onTransact reads each transaction code's
 * arguments from the Parcel, calls the matching public method, then writes a no-exception header
 * and the result. The four infrared operations (status, single action, macro, action list) go to
 * the IrBlasterBinder under one shared ReentrantLock, so only one runs at a time. A caller that
 * cannot get that lock within the timeout receives StatusCodes.ERROR. Device queries and callback
 * registration pass straight to the DeviceManager without locking. Actions name a device by id,
 * which findDevice turns into the DeviceRecord whose group the driver receives.
 */
package com.elvora.control.core;

import android.os.IBinder;
import android.os.Parcelable;

import com.elvora.control.Device;
import com.elvora.control.IControlCallback;
import com.elvora.control.IControlCallback$Stub;
import com.elvora.control.IRAction;
import com.elvora.control.StatusCodes;
import com.elvora.filelog.FileLogger;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ControlStub extends android.os.Binder {
	/**
	 * Action code.
	 */
	static final int CODE_ACTION = IBinder.FIRST_CALL_TRANSACTION;
	/**
	 * Repeat Action code.
	 */
	static final int CODE_ACTION_REPEAT = IBinder.FIRST_CALL_TRANSACTION + 1;
	/**
	 * Action list code.
	 */
	static final int CODE_ACTION_LIST = IBinder.FIRST_CALL_TRANSACTION + 2;
	/**
	 * Status code.
	 */
	static final int CODE_STATUS = IBinder.FIRST_CALL_TRANSACTION + 3;

	/**
	 * Key name code.
	 */
	static final int CODE_KEY_NAME = IBinder.FIRST_CALL_TRANSACTION + 4;
	/**
	 * Error code.
	 */
	static final int CODE_ERROR_MESSAGE = IBinder.FIRST_CALL_TRANSACTION + 5;
	/**
	 * Friendly key name code.
	 */
	static final int CODE_FUNCTION_NAMES = IBinder.FIRST_CALL_TRANSACTION + 6;
	/**
	 * Devices code.
	 */
	static final int CODE_DEVICES = IBinder.FIRST_CALL_TRANSACTION + 7;
	/**
	 * Devices count code.
	 */
	static final int CODE_DEVICE_COUNT = IBinder.FIRST_CALL_TRANSACTION + 8;
	/**
	 * Single device code.
	 */
	static final int CODE_DEVICE = IBinder.FIRST_CALL_TRANSACTION + 9;
	/**
	 * Register callback code.
	 */
	static final int CODE_REGISTER = IBinder.FIRST_CALL_TRANSACTION + 10;
	/**
	 * UnRegister callback code.
	 */
	static final int CODE_UNREGISTER = IBinder.FIRST_CALL_TRANSACTION + 11;

	/**
	 * Longest wait for the shared lock; when it runs out, tryLock returns false, the driver is
	 * never called and the method returns StatusCodes.ERROR.
	 */
	private static final long LOCK_TIMEOUT_MS = 3000;
	
	// ---------------------------------------------------------------------------------------------------------
	public static String DESCRIPTOR = "";
	/**
	 * Reference to the service controller.
	 */
	private DeviceManager controller = null;
	/**
	 * Reference to the IR Blaster object.
	 */
	private IrBlasterBinder driver = null;
	/**
	 * Local Thread Lock.
	 */
	final Lock lock = new ReentrantLock();
	
	private FileLogger logger = null;
	// ---------------------------------------------------------------------------------------------------------
	/*
	 * Creates a new control stub.
	 * @param controller service controller.
	 * @param d IR Blaster object.
	 */
	public ControlStub(DeviceManager controller, IrBlasterBinder d) {
		// The driver may be null, in which case every infrared method returns StatusCodes.ERROR;
		// the controller is dereferenced without a null check by the device and callback methods.
		this.controller = controller;
		driver = d;
		logger = FileLogger.getInstance();
	}
	
	/**
	 * Scans the manager's current entries in order and returns the first whose deviceId equals
	 * targetId, or null when nothing matches or the array is null or empty.
	 */
	private DeviceRecord findDevice(int targetId) {
		DeviceRecord record = null;
		DeviceRecord[] devices = controller.getDeviceEntries();
		if (devices != null && devices.length > 0) {
			for (DeviceRecord device : devices) {
				if (device.deviceId == targetId) {
					record = device;
					break;
				}
			}
		}
		return record;
	}

// ---------------------------------------------------------------------------------------------------------
//							IControlStub interface calls
	
	public int getStatus() {
		int result = StatusCodes.ERROR;
		if(driver != null) {
			try {
				// Holds the same lock as the send methods, so a status query waits behind any
				// transmission in progress, including a whole action list.
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						result = driver.flushBlaster();
					} catch (Exception e) {
						e.printStackTrace();
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.logException(e);
			}
		}
		return result;
	}

	/**
	 * Resolves the device first, outside the lock, so an unknown DeviceId returns
	 * StatusCodes.ERROR without waiting for the lock.
	 */
	public int sendAction(IRAction action) {
		int result = StatusCodes.ERROR;
		if(driver != null) {
			DeviceRecord device = findDevice(action.DeviceId);
			if (device != null) {
				try {
					if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						try {
							// The device's group, not its id, selects the target on the driver;
							// Duration is passed through unchanged.
							result = driver.sendIR(device.group, action.Function, action.Duration);
						} catch (Exception e) {
							e.printStackTrace();
							logger.logException(e);
						} finally {
							lock.unlock();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.logException(e);
				}
			}
		}
		return result;
	}
	
	/**
	 * Same flow as sendAction, but sends the function as a macro through sendIRMacro, and Duration
	 * is not used.
	 */
	public int sendCommand(IRAction action) {
		int result = StatusCodes.ERROR;
		if(driver != null) {
			DeviceRecord device = findDevice(action.DeviceId);
			if (device != null) {
				try {
					if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
						try {
							result = driver.sendIRMacro(device.group, action.Function);
						} catch (Exception e) {
							e.printStackTrace();
							logger.logException(e);
						} finally {
							lock.unlock();
						}
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					logger.logException(e);
				}
			}
		}
		return result;
	}

	public int sendActions(List<IRAction> actions) {
		int result = StatusCodes.ERROR;
		if (driver != null) {
			try {
				// The lock is held for the whole batch, so each action adds at least 250 ms; a
				// list of 12 actions sleeps 3000 ms, long enough for any other infrared call
				// waiting on the lock to time out with ERROR.
				if (lock.tryLock(LOCK_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
					try {
						for (IRAction action : actions) {
							// An action whose DeviceId matches no device is skipped but still
							// followed by the delay.
							DeviceRecord device = findDevice(action.DeviceId);
							if (device != null) {
								// Duration selects the call: a positive value sends a timed
								// signal, while zero or a negative value sends the function as a
								// macro.
								if (action.Duration > 0) {
									result = driver.sendIR(device.group, action.Function, action.Duration);
								} else {
									result = driver.sendIRMacro(device.group, action.Function);
								}
							}
							// add a small delay between keys
							try {
							    Thread.sleep(250);
							}
							catch(InterruptedException e) {
								// An interrupted delay is only logged; the loop goes on with the
								// next action.
								e.printStackTrace();
								logger.logException(e);
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						logger.logException(e);
					} finally {
						lock.unlock();
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.logException(e);
			}
		}
		// Only the result of the last action that reached the driver is returned, so earlier
		// failures are hidden; an empty list, or one whose devices are all unknown, returns
		// StatusCodes.ERROR.
		return result;
	}
	
	public String getKeyName(int functionCode) {
		return KeyNames.nameOf(functionCode);
	}

	public String getErrorMessage(int code) {
		return StatusCodes.getStatusMessage(code);
	}

	/**
	 * Returns null for a null input; otherwise an array of the same length where index i holds the
	 * name of functionCodes[i].
	 */
	public String[] getFunctionNames(int[] functionCodes) {
		String[] strings = null;
		if (functionCodes != null) {
			strings = new String[functionCodes.length];
			for(int i=0; i < functionCodes.length; i++) {
				strings[i] = KeyNames.nameOf(functionCodes[i]);
			}
		}
		return strings;
	}

	public Device[] getDevices() {
		return controller.getDevices();
	}

	public int getDeviceCount() {
		return controller.getDeviceCount();
	}

	public Device getDevice(int deviceId) {
		return controller.getDevice(deviceId);
	}

	public void registerCallback(IControlCallback callback) {
		if (callback != null) {
			controller.registerControlCallback(callback);
		}
	}

	public void unregisterCallback(IControlCallback callback) {
		if (callback != null) {
			controller.unregisterControlCallback(callback);
		}
	}

	public IBinder asBinder() {
		return this;
	}

	// ---------------------------------------------------------------------------------------------------------
	
	/**
	 * Called to match the transaction to ensure correct interface.
	 */
    @Override
    public String getInterfaceDescriptor() {
		return DESCRIPTOR;
	}
	/**
	 * Used to handle transactions from the service proxy.
	 */
    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) 
    		throws android.os.RemoteException {
        // Each case reads its arguments in the order the proxy wrote them and replies with
        // writeNoException before any result, so both sides must agree on the code numbering
        // above.
        switch (code) {
        case CODE_ACTION: {
			// Rejects the call unless the Parcel begins with the same interface token as
			// DESCRIPTOR.
			data.enforceInterface(DESCRIPTOR);
			IRAction _arg0;
			// A leading int marks whether a parcelable follows: 0 means null, any other value
			// means an IRAction is read next.
			if ((0 != data.readInt())) {
				_arg0 = IRAction.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			int _result = sendAction(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

        case CODE_ACTION_REPEAT: {
			data.enforceInterface(DESCRIPTOR);
			IRAction _arg0;
			if ((0 != data.readInt())) {
				_arg0 = IRAction.CREATOR.createFromParcel(data);
			} else {
				_arg0 = null;
			}
			int _result = sendCommand(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

        case CODE_ACTION_LIST: {
			data.enforceInterface(DESCRIPTOR);
			List<IRAction> _arg0;
			// The action list arrives as a typed list built with IRAction.CREATOR, and it is
			// handed to sendActions unchanged.
			_arg0 = data.createTypedArrayList(IRAction.CREATOR);
			int _result = sendActions(_arg0);
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

		case CODE_STATUS: {
			data.enforceInterface(DESCRIPTOR);
			int _result = getStatus();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

		case CODE_KEY_NAME: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			String _result = getKeyName(_arg0);
			reply.writeNoException();
			reply.writeString(_result);
			return true;
		}

		case CODE_ERROR_MESSAGE: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			String _result = getErrorMessage(_arg0);
			reply.writeNoException();
			reply.writeString(_result);
			return true;
		}

		case CODE_FUNCTION_NAMES: {
			data.enforceInterface(DESCRIPTOR);
			int[] _arg0;
			_arg0 = data.createIntArray();
			String[] _result = getFunctionNames(_arg0);
			reply.writeNoException();
			reply.writeStringArray(_result);
			return true;
		}

		case CODE_DEVICES: {
			data.enforceInterface(DESCRIPTOR);
			Device[] _result = getDevices();
			reply.writeNoException();
			// Writes the array length followed by each Device, which is the layout the proxy's
			// matching typed-array read expects.
			reply.writeTypedArray(_result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			return true;
		}

		case CODE_DEVICE_COUNT: {
			data.enforceInterface(DESCRIPTOR);
			int _result = getDeviceCount();
			reply.writeNoException();
			reply.writeInt(_result);
			return true;
		}

		case CODE_DEVICE: {
			data.enforceInterface(DESCRIPTOR);
			int _arg0;
			_arg0 = data.readInt();
			Device _result = getDevice(_arg0);
			reply.writeNoException();
			// Writes 1 followed by the device, or just 0 when the manager has no device with that
			// id, so the proxy can return null.
			if (_result != null) {
				reply.writeInt(1);
				_result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} else {
				reply.writeInt(0);
			}
			return true;
		}

		case CODE_REGISTER: {
			data.enforceInterface(DESCRIPTOR);
			// Wraps the caller's binder as an IControlCallback; registerCallback ignores a null
			// result.
			registerCallback(IControlCallback$Stub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		}

		case CODE_UNREGISTER: {
			data.enforceInterface(DESCRIPTOR);
			unregisterCallback(IControlCallback$Stub.asInterface(data.readStrongBinder()));
			reply.writeNoException();
			return true;
		}
	}
	// Codes outside the range above, including the system's own transactions, are left to Binder's
	// default handling.
	return super.onTransact(code, data, reply, flags);
    }

}
