/*
 * Lazily created singleton that owns the device's Bluetooth LE adapter, scans for peripherals
 * named exactly "Portal" and opens GATT connections to them by address. scan() starts a legacy LE
 * scan with this object as the callback, and onLeScan collects matching devices. activateBlaster
 * reuses or replaces the current peripheral, connects, and blocks until its services are ready
 * before recording it. Starting a scan, reset and dispose all tear existing connections down
 * first.
 */
package com.elvora.control.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elvora.driver.BLEPeripheral;
import com.elvora.driver.BLEState;
import com.elvora.logging.Logger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class BLEManager
  implements BluetoothAdapter.LeScanCallback
{
  static final String UUID_GENERIC_ACCESS = "00001800-0000-1000-8000-00805f9b34fb";
  static final String UUID_GENERIC_ATTRIBUTE = "00001801-0000-1000-8000-00805f9b34fb";
  static final String UUID_DEVICE_INFO = "0000180a-0000-1000-8000-00805f9b34fb";
  static final String UUID_SYSTEM_ID = "00002a23-0000-1000-8000-00805f9b34fb";
  static final String UUID_SERIAL_SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
  private BluetoothManager bluetoothManager;

  private static BLEManager instance = null;

  private BLEState state = BLEState.Unsupported;

  /**
   * Maps an address string to its BLEPeripheral; an entry is added only after that peripheral
   * reports its services ready.
   */
  public Hashtable peripherals = new Hashtable();

  /**
   * BluetoothDevice objects found by scanning; onLeScan adds only devices not already present, and
   * the list is cleared when a new scan begins.
   */
  List scannedDevices = new ArrayList();

  protected BLEPeripheral peripheral;

  protected BluetoothGatt connectedGatt;

  protected BluetoothAdapter bluetoothAdapter;

  protected final int connectTimeout = 10000;

  protected boolean scanning = false;

  protected BLEManager()
  {
    // The field starts as Unsupported and this moves it through Unknown to either Ready or
    // Unsupported, so Unknown is not seen once construction ends.
    this.state = BLEState.Unknown;
    PackageManager packageManager = QSApp.getContext().getPackageManager();
    if ((packageManager != null) && (packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)))
    {
      Logger.getInstance().log("BLEManager() -- BLE feature is supported!");

      this.bluetoothManager = ((BluetoothManager)QSApp.getContext().getSystemService(Context.BLUETOOTH_SERVICE));
      if (this.bluetoothManager != null)
      {
        Logger.getInstance().log("BLEManager() -- BLE manager is supported.");

        this.bluetoothAdapter = this.bluetoothManager.getAdapter();
        if (this.bluetoothAdapter != null)
          Logger.getInstance().log("BLEManager() -- _adapter is supported.");
        else {
          Logger.getInstance().log("BLEManager() -- _adapter is null.");
        }
      }else{
        Logger.getInstance().log("BLEManager() -- BLE _manager is null .");
      }

      // Ready is set whenever the feature is present, even if the manager or adapter came back
      // null, so scan() checks both of those separately.
      this.state = BLEState.Ready;
      Logger.getInstance().log("BLEManager() -- BLE feature supported.  State: " + this.state.toString());
    }
    else
    {
      Logger.getInstance().log("BLEManager() -- BLE feature not supported.");

      this.state = BLEState.Unsupported;
    }
  }

  public static BLEManager getInstance()
  {
    if (instance == null) { instance = new BLEManager();
    }

    return instance;
  }

  /**
   * Exact, case-sensitive match; a null name gives false, so devices that advertise no name are
   * never treated as portals.
   */
  public static boolean isPortalName(String name) {
    return (name != null) && (name.equals("Portal"));
  }

  private void beginScan()
  {
    try
    {
      Logger.getInstance().log("BLEManager: Starting a scan for devices.");

      if (this.scanning)
      {
        Logger.getInstance().log("BLEManager: A scan for devices already started!");
        return;
      }
      // reset() disconnects every mapped peripheral and drops the current one, so starting a scan
      // ends all active connections.
      reset();

      if (this.scannedDevices != null)
        this.scannedDevices.clear();


      // Passing this registers onLeScan for results; scanning is marked only when the platform
      // accepts the request, and a thrown exception is logged rather than propagated.
      if (this.bluetoothAdapter.startLeScan(this))
      {
        Logger.getInstance().log("StartLeScan() success!");
        this.scanning = true;
      }
    }
    catch (Exception e)
    {
      Logger.getInstance().logException(e);
    }
  }

  public BLEState getState() {
    return this.state;
  }

  public List getScannedDevices() {
    return this.scannedDevices;
  }

  public void init()
  {
    scan();

    Logger.getInstance().log("BLEManager() -- Init().");
  }

  public void onDeviceConnected(BluetoothGatt gatt)
  {
    Logger.getInstance().log("@@@@@@@@@@@@@@@@onDeviceConnected");
    // Only a device named exactly Portal gets service discovery started; other connections are
    // just logged.
    if ((gatt != null) && (gatt.getDevice() != null) && (gatt.getDevice().getName() != null) && (isPortalName(gatt.getDevice().getName())))
    {
      Logger.getInstance().log("connected device:" + gatt.getDevice().getAddress());

      if (gatt.discoverServices())
        Logger.getInstance().log("discoverServices started");
    }
  }

  public void onServiceDiscovered(BluetoothGatt gatt, int status)
  {
    Logger.getInstance().log("@@@@@@@@@@@@@@@@onServiceDiscovered");
    // The GATT is stored whatever the status value is, so a failed discovery still replaces
    // connectedGatt.
    if (gatt != null)
      this.connectedGatt = gatt;
  }

  public boolean isScanning()
  {
    return this.scanning;
  }

  protected boolean containsDevice(BluetoothDevice device)
  {
    boolean found = false;

    if ((this.scannedDevices == null) || (this.scannedDevices.size() <= 0))
    	;
    else {
      Iterator iterator = this.scannedDevices.iterator();
      while (iterator.hasNext())
      {
        if (!device.equals((BluetoothDevice)iterator.next()))
          continue;
        found = true;
        break;
      }
    }
    return found;
  }

  /**
   * With the same address and an existing GATT, that GATT is reconnected and connect()'s result
   * returned at once; with a different address the old GATT is disconnected and closed first.
   * Otherwise a new GATT is opened and the call blocks until services are ready, returning false
   * for a null or empty address, no adapter, an unknown device or a failed connect.
   */
  public boolean activateBlaster(String address)
  {
    boolean activated = false;

    if (this.peripheral != null)
    {
      Logger.getInstance().log("activateBlasterByUUID: _gattCallback = " + this.peripheral.toString());

      if (this.peripheral.getDeviceAddress() != null)
      {
        if (0 == this.peripheral.getDeviceAddress().compareTo(address))
        {
          this.connectedGatt = this.peripheral.getGatt();
          if (this.connectedGatt != null)
          {
            Logger.getInstance().log("activateBlasterByUUID: connected = " + this.connectedGatt.toString());

            return this.connectedGatt.connect();
          }

          this.peripheral = null;
        }
        else
        {
          Logger.getInstance().log("activateBlasterByUUID: " + address + " != " + this.peripheral.getDeviceAddress());

          BluetoothGatt gatt = this.peripheral.getGatt();
          if (gatt != null)
          {
            Logger.getInstance().log("activateBlasterByUUID: connectedDevice = " + gatt.toString());

            gatt.disconnect();
            gatt.close();
            Logger.getInstance().log("Closed: " + this.peripheral.getDeviceAddress());

            this.peripheral = null;
          }
        }
      }
    }
    Logger.getInstance().log("activateBlasterByUUID: " + address);

    if ((this.bluetoothAdapter == null) || (address == null) || (address.isEmpty()))
    	;
    else {
      BluetoothDevice device = this.bluetoothAdapter.getRemoteDevice(address);

      if (device == null)
      {
        Logger.getInstance().log("activateBlasterByUUID: " + address + " not found in the discovered portal list.  Scan now!");

        scan();
      }
      else
      {
        Logger.getInstance().log("activateBlasterByUUID: " + device.toString());

        this.peripheral = new BLEPeripheral(this);

        // autoConnect is false, so a direct connection is requested rather than a background one;
        // the new peripheral receives the GATT callbacks.
        this.connectedGatt = device.connectGatt(QSApp.getContext(), false, this.peripheral);

        if (this.connectedGatt != null)
        {
          Logger.getInstance().log("activateBlasterByUUID: " + this.connectedGatt.toString());

          if (this.connectedGatt.connect())
          {
            Logger.getInstance().log("activateBlasterByUUID: " + this.peripheral.toString());

            // Wait up to 30 seconds for the peripheral's services to become ready
            long start = System.currentTimeMillis();
            long elapsed = System.currentTimeMillis() - start;
            // The loop polls every 10 ms on the calling thread; for example, services ready after
            // 250 ms end it after about 25 checks, while a peripheral that never gets ready holds
            // the thread the full 30 s.
            while (elapsed < 30000L) {
              if (this.peripheral.isServicesReady())
                break;
              try
              {
                Thread.sleep(10L);
              }
              catch (InterruptedException e)
              {
                e.printStackTrace();
              }

              elapsed = System.currentTimeMillis() - start;
            }

            if (this.peripheral.isServicesReady())
            {
              // containsKey keeps the first peripheral stored for an address, so a later
              // activation of the same address does not replace that entry.
              if ((this.peripherals != null) && (!this.peripherals.containsKey(address)))
                this.peripherals.put(address, this.peripheral);

              Logger.getInstance().log("activateBlasterByUUID: Ready = " + this.peripheral.isServicesReady());

              return true;
            }

            Logger.getInstance().log("activateBlasterByUUID: Ready = " + this.peripheral.isServicesReady());
          }
          Logger.getInstance().log("activateBlasterByUUID: connected = false !");
        }
      }
    }
    return activated;
  }

  public void scan()
  {
    // All three checks are needed because the constructor can report Ready with a null manager or
    // adapter.
    if ((this.state != BLEState.Unsupported) && (this.bluetoothManager != null) && (this.bluetoothAdapter != null))
    {
      beginScan();
      Logger.getInstance().log("BLEManager.Scan() -- Scanning for devices started.");
    }
    else
    {
      Logger.getInstance().log("BLEManager.Scan() -- BLE radio transciever not supported.");
    }
  }

  public void onDeviceDisconnected(BluetoothGatt gatt)
  {
    Logger.getInstance().log("@@@@@@@@@@@@@@@@onDeviceDisconnected");
    if (gatt != null)
    {
      Logger.getInstance().log("disconnected device:" + gatt.getDevice().getAddress());
      // Only the log message depends on whether this GATT is connectedGatt; no field is changed.
      if (this.connectedGatt == gatt)
        Logger.getInstance().log("#####set _connectedDevice to null");
      else
        Logger.getInstance().log("#####set gatt to null");
    }
  }

  public void stopScan()
  {
    Logger.getInstance().log("BLEManager: Stopping the scan for devices.");
    this.bluetoothAdapter.stopLeScan(this);
    this.scanning = false;

    // When the connected peripheral's services are ready, its device is added to scannedDevices
    // after the scan stops, so it is listed with the scan results.
    if ((this.connectedGatt != null) && (this.peripheral != null) && (this.peripheral.isServicesReady()))
      this.scannedDevices.add(this.connectedGatt.getDevice());
  }

  public void disconnectAll()
  {
    BluetoothGatt gatt;
    try
    {
      if (this.peripherals == null)
    	  return;
      Iterator iterator = this.peripherals.values().iterator();
      while (iterator.hasNext())
      {
        BLEPeripheral mappedPeripheral = (BLEPeripheral)iterator.next();

        // Only connected entries are unsubscribed, disconnected and closed; entries stay in the
        // table, which reset clears afterward.
        if ((mappedPeripheral != null) && (mappedPeripheral.isConnected()))
        {
          mappedPeripheral.subscribeToServices(false);
          gatt = mappedPeripheral.getGatt();
          if (gatt != null)
          {
            gatt.disconnect();
            gatt.close();
          }
        }
      }
    }
    catch (Exception e)
    {
      // An exception from any entry is logged and ends the loop, so later entries are skipped.
      Logger.getInstance().logException(e);
    }
  }

  protected void dispose()
  {
    Logger.getInstance().log("BLEManager disposed!!!");
    reset();
    // reset() has already dropped peripheral, but connectedGatt still holds its reference, so it
    // is disconnected separately and the field is left set.
    if (this.connectedGatt != null)
      this.connectedGatt.disconnect();
  }

  public void reset()
  {
    // Order: stop scanning, disconnect mapped peripherals, empty the table, then handle the
    // current peripheral, which may never have been added to the table.
    if (this.scanning)
      stopScan();
    BluetoothGatt gatt;
    disconnectAll();
    this.peripherals.clear();
    if (this.peripheral != null)
    {
      if (this.peripheral.isConnected())
      {
        gatt = this.peripheral.getGatt();
        if (gatt != null)
          gatt.disconnect();
      }
      this.peripheral = null;
    }
  }

  public void enableAggressiveMode()
  {
    Logger.getInstance().log("Agressive Mode Enabled");
    if (!this.scanning)
      scan();
  }

  public void endScan()
  {
    stopScan();
  }

  @Override
  public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord)
  {
    // Keeps only unseen devices named exactly Portal, in the order results arrive.
    if ((device != null) && (isPortalName(device.getName())) && (!containsDevice(device)))
      this.scannedDevices.add(device);
  }
}
