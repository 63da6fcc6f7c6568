package com.elvora.control.core;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.util.Log;

import com.elvora.control.Device;
import com.elvora.device.DeviceInfo;
import com.elvora.filelog.FileLogger;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.ntp.BufferCipher;
import com.elvora.quicksetsdk.R;
import com.elvora.util.codec.ByteCodec;
import com.elvora.security.keys.SerialKeyStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Core Quickset SDK service. It manages activation and initialization of the SDK components.
 * 
 */
public class QuickSetService extends Binder
{
	/** Quickset SDK mode. Primary mode */
	public static final int MODE_PRIMARY = 1;
	/** Quickset SDK mode. Secondary mode */
	public static final int MODE_SECONDARY = 2;
	/** Default fuzzy threshold value */	
	public static final int FUZZY_THRESHOLD_DEFAULT = 70;

	static final int TRANSACTION_activate = IBinder.FIRST_CALL_TRANSACTION + 0;
	static final int TRANSACTION_isStarted = IBinder.FIRST_CALL_TRANSACTION + 1;
	static final int TRANSACTION_getVersion = IBinder.FIRST_CALL_TRANSACTION + 2;
	static final int TRANSACTION_addDevice = IBinder.FIRST_CALL_TRANSACTION + 3;
	static final int TRANSACTION_lookupCode = IBinder.FIRST_CALL_TRANSACTION + 4;
	static final int TRANSACTION_getDeviceTypes = IBinder.FIRST_CALL_TRANSACTION + 5;
	static final int TRANSACTION_getBrands = IBinder.FIRST_CALL_TRANSACTION + 6;
	static final int TRANSACTION_getModels = IBinder.FIRST_CALL_TRANSACTION + 7;
	static final int TRANSACTION_getCodesets = IBinder.FIRST_CALL_TRANSACTION + 8;
	static final int TRANSACTION_getCodesetsByBrand = IBinder.FIRST_CALL_TRANSACTION + 9;
	static final int TRANSACTION_getFuzzyValues = IBinder.FIRST_CALL_TRANSACTION + 10;
	static final int TRANSACTION_setFuzzyThreshold = IBinder.FIRST_CALL_TRANSACTION + 11;
	static final int TRANSACTION_getCodesetBinary = IBinder.FIRST_CALL_TRANSACTION + 12;
	static final int TRANSACTION_addDeviceWithSettings = IBinder.FIRST_CALL_TRANSACTION + 13;
	static final int TRANSACTION_switchDatabase = IBinder.FIRST_CALL_TRANSACTION + 14;
	static final int TRANSACTION_getDevicesXml = IBinder.FIRST_CALL_TRANSACTION + 15;


	/** Interface descriptor for remote calls */
	public static String INTERFACE_DESCRIPTOR = "";

	static final String HEX_DIGITS = "0123456789ABCDEF";
	/** Name of the asset with encoded SDK settings */
	private static final String SETTINGS_ASSET = "settings";
	private static final String CERTIFICATE_DIR = "certificate";
	/** Name of the certificate file */
	private static final String CERT_FILE_NAME = "app.crt";
	/** Name of the result codeset */
	private static final String RESULT_CODESET_NAME = "u_rst";
	/** Language code passed to the configuration */
	private static final String LANGUAGE_CODE = "En";

	/* Region codes */
	private static final int REGION_USA = 1;
	private static final int REGION_EUROPE = 2;
	private static final int REGION_MID_AFRICA = 3;
	private static final int REGION_ASIA = 4;
	private static final int REGION_LATIN_AMERICA = 5;
	private static final int REGION_KOREA = 6;

	private static int region = REGION_USA;
	
	/** Singleton instance of the service */
	static QuickSetService instance = null;
	/** Callback interface for service */
	private DeviceManager callback = null;
	/** Current started or not */
	private boolean started = false;
	/** Empty array that is used when no proper strings can be returned */
	private final String[] EMPTY_STRINGS = new String[] {};
	
	/** Key store */
	private SerialKeyStore keyStore = new SerialKeyStore();  
	/** Logger */
	private FileLogger logger = null;
	/** Online support */
	private boolean onlineStarted = false;

	/** Lock used for start/stop sequence */
	final Lock lock = new ReentrantLock();
	
	/** Selected IR database type (1 uses "qs_" files, 2 uses "p5_" files) */
	private int databaseType = 1;
	
	private QuickSetService(int mode, int dbType, List keyStr)
	{
		logger = FileLogger.getInstance();
		keyStore.setDatabaseType(dbType);
		keyStore.setMode(mode);
		if (keyStr != null)
		{
			for (Object gkey : keyStr)
				keyStore.addKey((byte[]) gkey);
		}
		
	}
	
	public static int getRegion()
	{
		return region;
	}
	
	/**
	 * Retrieve current service instance.
	 * 
	 * @return service instance if started
	 */
	public static QuickSetService getInstance()
	{
		return instance;
	}

	/**
	 * Create and initialize IR library instance.
	 * 
	 * @param context
	 *            The Application context
	 * @param mode
	 *            MODE_PRIMARY or MODE_SECONDARY
	 * @param dbType
	 *            -  Type of database to initialize
	 * @param keys
	 *            -  List of keys to register accessible codesets
	 * 
	 * @return service instance
	 */
	public static QuickSetService create(final Context context, int mode, int dbType, List keys)
	{
		if (instance == null)
		{
			instance = new QuickSetService(mode, dbType, keys);
			new StartupThread(context).start();
		}
		return instance;
	}
	
	private String getRegionName(Context context)
	{
		String name = "";
		switch (region) 
		{
			case REGION_ASIA:			
				name = context.getResources().getString(R.string.Region_Asia);
				break;
			case REGION_EUROPE:
				name = context.getResources().getString(R.string.Region_Europe);				
				break;
			case REGION_LATIN_AMERICA:			
				name = context.getResources().getString(R.string.Region_LatinAmerica);
				break;
			case REGION_MID_AFRICA:			
				name = context.getResources().getString(R.string.Region_MidAfrica);
				break;			
			case REGION_USA:			
				name = context.getResources().getString(R.string.Region_USA);
				break;
			case REGION_KOREA:			
				name = context.getResources().getString(R.string.Region_Korea);
				break;										
		}
		return name;
	}
	
	private String getAudioFileName(Context context, String curr)
	{
		String pref = "";
		switch (databaseType) 
		{
			case 1:
				pref = "qs_";
				break;
			case 2:
				pref = "p5_";
				break;
			default:
				break;
		}
		return (pref +curr+".mp3");
	}

	/**
	 * Frees resources and performs clean up.
	 */
	public static void destroy()
	{
		if (instance == null)
		{
			return;
		}
		try
		{
			instance.stop();
			instance = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			instance.logger.logException(e);
		}
	}

	/**
	 * Set new iR region.
	 * 
	 * @param newRegion
	 *            - new region
	 */
	public static void setRegion(int newRegion)
	{
		Log.i("UEI.SmartControl", "--- Selecting new region: " + newRegion);
		if (region != newRegion)
			region = newRegion;
	}

	/**
	 * Check if quicket service is ready to use.
	 * 
	 * @return true if started
	 */
	public static boolean isServiceStarted()
	{
		return (instance != null) ? instance.started : false;
	}

	/**
	 * Makes private asset if it doesn't already exist with the same size.
	 * 
	 * @param context
	 *            - application context
	 * @param assetFileName
	 *            - file name in asset directory
	 * @param destFileName
	 *            - destination file name in private storage
	 * @param encrypt
	 *            - flag indicated if file needs decode
	 * 
	 * @return true if success
	 */
	private boolean makePrivateAsset(Context context, String assetFileName, String destFileName, boolean encrypt)
	{
		String regionDirName = getRegionName(context); 
		
		final int BUFFER_SIZE = 16384;

		boolean result = true;
		try
		{
			File path = context.getDir(regionDirName, Context.MODE_PRIVATE);
			File file = new File(path, destFileName);
			boolean needCopy = true;
			if (file.exists())
			{				
				try
				{
					InputStream is = context.getAssets().open(assetFileName);
					int size = (int)file.length();
					if (size == is.available())
					{
						logger.developer(" --- makePrivateAsset: file exist and size is the same");
						needCopy = false;
					}
					is.close();				
				}
				catch (FileNotFoundException ex)
				{
					logger.info("Resource not found for : " + assetFileName);
					return false;
				}
				catch (IOException e)
				{
					logger.info("Resource not found for : " + assetFileName);
					return false;
				}
			}
			if (needCopy)
			{
				logger.developer(" --- makePrivateAsset: " + file.getAbsolutePath());
				logger.developer(" --- makePrivateAsset OPEN SOURCE: " + (assetFileName));
				InputStream is = context.getAssets().open(assetFileName);
				FileOutputStream fos = new FileOutputStream(file);

				if (is != null)
				{
					int size = is.available();
					logger.developer(" --- makePrivateAsset: size = " + size);				
					byte[] full_buffer = new byte[size];
					int offset = 0;
					
					for (int size_left = size; offset < size; )
					{
						byte[] buffer = new byte[size_left > BUFFER_SIZE ? BUFFER_SIZE : size_left];
						int read = is.read(buffer, 0, buffer.length);
						System.arraycopy(buffer, 0, full_buffer , offset, read);
						offset += read;
						size_left = size_left - read;				
					}

					logger.developer(" --- makePrivateAsset: totla read size  = " + offset);
					
					is.close();
					if (encrypt)
						full_buffer = ByteCodec.transform(full_buffer);
					
					fos.write(full_buffer);

					fos.close();
				}
			}
			else
			{
				logger.developer(" --- makePrivateAsset: (FILE EXIST) - " + file.getAbsolutePath());			
			}
				
				
		}
		catch (FileNotFoundException e)
		{
			result = false;
			e.printStackTrace();
			logger.logException(e);
		}
		catch (IOException e)
		{
			result = false;
			e.printStackTrace();
			logger.logException(e);
		}
		if (!result)
		{
			logger.error("Failed to make asset: " + assetFileName);
		}
		return result;
	}

	/**
	 * Compare two byte arrays.
	 * 
	 * @param a
	 *            array 1
	 * @param b
	 *            array 2
	 * @return true if arrays are the same, otherwise false
	 */
	private boolean arraysEqual(byte[] a, byte[] b)
	{
		boolean eq = false;
		if (a != null && b != null && (a.length == b.length))
		{
			eq = true;
			for (int i = 0; i < a.length; i++)
			{
				if (a[i] != b[i])
				{
					eq = false;
					break;
				}
			}
		}
		return eq;
	}

	/**
	 * Loads configuration script. Script is decoded and formatted with library specific parameters:
	 * database folder path, OEM id, language code, region index, device id and two empty values.
	 * Database assets are copied to private storage as well.
	 * 
	 * @param context
	 *            -  application context
	 * @return byte array containing configuration script.
	 */
	private byte[] loadConfig(Context context)
	{
	// load configuration file

		byte[] data = null;
		try
		{
			InputStream is = context.getAssets().open(SETTINGS_ASSET);
			if (is != null)
			{
				File path = context.getDir(getRegionName(context), Context.MODE_PRIVATE);
				logger.developer(" ---- DB Folder: " + path);
				byte[] buf = new byte[is.available()];
				is.read(buf);
				is.close(); 				
				buf = ByteCodec.transform(buf);
				String tmplt = new String(buf);
				tmplt = String.format(tmplt, path.getAbsolutePath(),
						QSApp.getOemId(),
						LANGUAGE_CODE,
						region,
						DeviceInfo.getDeviceId(),
						"",
						"");

				logger.developer("Config data =  " + tmplt);				
				data = tmplt.getBytes();
			}
			else
			{
				logger.debug("failed open settings");
			}
			
			String asset = getAudioFileName(context, context.getResources().getString(R.string.QSDB1));		
			String asset2 = getAudioFileName(context, context.getResources().getString(R.string.QSDB2));
			
			String orig = context.getResources().getString(R.string.QSDB1);
			String orig2 = context.getResources().getString(R.string.QSDB2);			
			
			boolean assetReady = makePrivateAsset(context, asset, orig, false);
			if (!assetReady)
			{
				logger.info("Specific region DB is not found, use default...");
				asset = context.getResources().getString(R.string.QSDB1);			
				asset2 = context.getResources().getString(R.string.QSDB2);
				assetReady = makePrivateAsset(context, asset, orig, false);
			}

			// Now try to check if database file is available
			if (!assetReady || !makePrivateAsset(context, asset2, orig2, false))
				data = null;
						
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			logger.logException(e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			logger.logException(e);
		}
		

		return data;
	}

	/**
	 * Retrieve process id of the current application.
	 * 
	 * @return process id
	 */
	private static int getProcessId()
	{
		return android.os.Process.myPid();
	}
	
	public static boolean isOnlineStarted()
	{
		return instance.onlineStarted;
	}
	
	/**
	 * Creates configuration block to pass it to the library. Applies encryption.
	 * 
	 * @param context
	 *            -  application context
	 * @return configuration data
	 */
	private byte[] buildConfigBlock(Context context)
	{

		byte[] data = loadConfig(context);
		// first aligned size

		int cfglen = data.length;

		int len1 = (cfglen / 16 + 1) * 16;
		// final size with checksum

		int size = len1 + 16;
		byte block[] = new byte[size];
		// copy data
		int i;
		for (i = 0; i < cfglen; i++)
		{
			block[i] = data[i];
		}
		// align with zeroes
		for (; i < len1; i++)
		{
			block[i] = 0;
		}

		// calculate checksum over payload and store it in the last byte
		// use 8 bit two's complement of the 8 bit sum
		byte sum = 0;
		for (i = 0; i < len1; i++)
		{
			sum += block[i];
		}
		block[size - 1] = (byte) (0xff & (~sum + 1));

		BufferCipher.encode(block, (byte) 1);

		return block;
	}

	/**
	 * Adjust value of the fuzzy threshold. Only authorized application can use this API method.
	 * 
	 * @param threshold
	 *            -  new threshold to change
	 * @param key
	 *            -  application key
	 * 
	 * @return new threshold value
	 */
	public int adjustFuzzyThreshold(int threshold, String key)
	{
		int th;

		if (isAuthorized(key))
		{
			QSNativeLib.QSfuzzyThresholdSet(threshold);
			th = QSNativeLib.QSfuzzyThresholdGet();
		}
		else
		{
			th = -1;
		}

		return th;
	}

	public IBinder asBinder()
	{
		return this;
	}

	/**
	 * Retrieves version of the QuickSet SDK library.
	 * 
	 * @return version string
	 */
	public String getVersion()
	{
		return QSApp.getOnlineUserId();
	}

	/**
	 * Sets new control callback interface for the service.
	 * 
	 * @param manager
	 *            - new device manager
	 */
	public void setCallback(DeviceManager manager)
	{
		callback = manager;
	}
	
	public boolean switchDatabase(int newDatabase)
	{
		if (started && newDatabase == databaseType)
			return true;
		
		logger.debug("Switching IR Database to : " +  newDatabase);
		databaseType = newDatabase;
		stop();
		
		synchronized (this) 
		{				
			try 
			{
				wait (1000);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
		}
		
		boolean result = start2(callback.getService());
		
		callback.getDriverBridge().clearSetupState();
		return result;
	}

	/**
	 * Start IR core engine. This initializes all databases and activates Quickset SDK.
	 * 
	 * @param context
	 *            - Application context
	 * @return true if started. After that device manager is fully operational
	 */
	public boolean start2(Context context)
	{
		if (!started)
		{
			lock.lock();
			try
			{
				// Another start may have finished while this one waited for the lock.
				if (started)
				{
					return started;
				}
				Log.d("UEI.SmartControl", "QS start get config");
				int result = BufferCipher.authenticate(getProcessId(), DeviceInfo.getAppKey(), DeviceInfo.getDeviceKey().getBytes());
				if (result == 0)
				{
					byte[] data = buildConfigBlock(context);
					result = QSNativeLib.QSstartStream(data, data.length);
					started = (result == 0);
					logger.developer("QS start statue = " + started + " Error code = " + result);
					QSNativeLib.QSfuzzyThresholdSet(FUZZY_THRESHOLD_DEFAULT);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				logger.logException(ex);				
			}
			finally
			{
				lock.unlock();
			}
		}
		return started;
	}

	/**
	 * Start service with specific region. If region does not fit, service will not be initialized.
	 * 
	 * @param context
	 *            - application context
	 * @param regionCode
	 *            - new selected region
	 * 
	 * @return true if service started with proper region setting
	 */
	public boolean startWithRegion(Context context, int regionCode)
	{
		if (regionCode >= REGION_USA && regionCode <= REGION_KOREA)
		{
			region = regionCode;			
			if (started)
			{
				stop();
			}
			return start2(context);
		}
		return false;
	}

	/**
	 * Try to verify activation key to enable Quickset SDK usage.
	 * @param b - activation key bundle
	 * 
	 * @return true if success
	 */
	public boolean activateFromBundle(Bundle b)
	{
		if (b != null)
		{
			byte[] data = b.getByteArray("Key");
			if (data != null)
			{
				return verifyKey(data);
			}
		}
		return false;
	}
	
	/**
	 * Activate Quickset SDK
	 * @param key - activation key
	 * @return true if success
	 */
	public boolean activate(String key)
	{
		boolean res = false;
		if (keyStore.authorize(key))
		{
			logger.info("Activating Quickset services....");
			QSApp.activate();
			res = true;
		}
		else
		{
			logger.error("Failed to activate Quickset services....");
		}
		
		return res;
	}
	
	/**
	 * Verify Quickset SDK activation key.
	 * @param key - Quickset SDK activation key
	 * 
	 * @return true if success
	 */
	public boolean verifyKey(byte[] key)
	{
		boolean res = arraysEqual(key, QSApp.getPrivateKey());
		if (!res)
		{
			return arraysEqual(key, QSApp.getPrivateKey2());
		}
		return res;
	}

	/**
	 * Call this to retrieve result data from the last performed command-search.
	 * 
	 * @return binary data of the latest result
	 */
	public byte[] getResultBinary()
	{
		byte[] res = null;
		try
		{			
			res = (QSNativeLib.QSgetCodesetBinary(RESULT_CODESET_NAME));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return res;
	}
	
	/**
	 *  Call this to retrieve devices XML data from the device manager.
	 * @param oemId - not used
	 * @return devices XML data, or an empty array on failure
	 */
	public byte[] getDevicesXml(String oemId)
	{
		byte[] res = callback.getDevicesXml();
		try 
		{
			logger.developer(new String(res));
		} 
		catch (Exception e) 
		{	
			Log.d("UEI.SmartControl", "getDevicesXml: " + e.toString());
			res = new byte[0];
		}
		return res;
	}
		

	public byte[] getCodesetBinary(String key, String codesetName)
	{
		byte[] res = null;
		try
		{
			if (isAuthorized(key) && codesetName != null)
			{
				res = loadCodeset(codesetName);				
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);
		}
		catch (Throwable th)
		{
			th.printStackTrace();
			logger.logException(th);
		}

		return res;
	}

	public int[] getFuzzyValues(int size)
	{
		int[] values = new int[0];
		try
		{
			if (started && size > 0)
			{
				values = new int[size];
				for (int i = 0; i < values.length; i++)
					values[i] = QSNativeLib.QSgetModelFuzzyValue(i);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);
			values = new int[0];
		}

		return values;
	}

	/**
	 * Calculates fuzzy values for the last search.
	 * 
	 * @param size
	 *            -  number of models to return
	 * @param key
	 *            -  application key
	 * 
	 * @return fuzzy values
	 */
	public int[] getFuzzyValuesIfValid(int size, String key)
	{
		return (isAuthorized(key) ? getFuzzyValues(size) : null);
	}

	/**
	 * Retrieves a list of available device types.
	 * 
	 * @return list of device types
	 */
	public String[] getDeviceTypes()
	{
		String[] names = EMPTY_STRINGS;

		try
		{
			if (started)
			{
				int size = QSNativeLib.QSretrieveDeviceTypes();
				logger.developer(" --- Retrieving Device Types: " + size);
				if (size > 0)
				{
					names = new String[size];
					for (int i = 0; i < names.length; i++)
					{
						names[i] = QSNativeLib.QSgetDeviceTypeName(i);

						logger.developer(" --- \tDevice Types: " + names[i]);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);			
		}
		return names;
	}

	/**
	 * Retrieves list of available core codeset names.
	 * 
	 * @param deviceTypeId
	 *            -  device type id for search
	 * 
	 * @return list of codeset names
	 */
	public String[] getCodesets(int deviceTypeId)
	{
		String[] names = EMPTY_STRINGS;
		try
		{
			if (started)
			{
				int size = QSNativeLib.QSretrieveCodesets(deviceTypeId);
				if (size > 0)
				{
					names = new String[size];
					for (int i = 0; i < names.length; i++)
					{
						names[i] = QSNativeLib.QSgetCodesetName(i);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);
		}
		return names;
	}

	/**
	 * Retrieves available (core) model names.
	 * 
	 * @param brandId
	 *            -  brand index
	 * @param devType
	 *            -  device type name
	 * 
	 * @return list of model names
	 */
	public String[] getModels(int brandId, String devType)
	{
		String[] names = EMPTY_STRINGS;
		try
		{
			if (started)
			{
				int size = QSNativeLib.QSretrieveModels(brandId, devType);
				if (size > 0)
				{
					names = new String[size];
					for (int i = 0; i < names.length; i++)
					{
						names[i] = QSNativeLib.QSgetModelName(i);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);
		}
		return names;
	}

	/**
	 * Retrieve list of model names but only if application is authorized.
	 * 
	 * @param brandId
	 *            - brand index
	 * @param devType
	 *            - device type name
	 * @param key
	 *            - application key
	 * 
	 * @return list of model names
	 */
	public String[] getModelsChecked(int brandId, String devType, String key)
	{
		return isAuthorized(key) ? getModels(brandId, devType) : EMPTY_STRINGS;
	}

	public String[] getDeviceTypesChecked(String key)
	{
		return isAuthorized(key) ? getDeviceTypes() : EMPTY_STRINGS;
	}

	public String[] getBrands(String deviceType, String abbreviation)
	{
		String[] names = EMPTY_STRINGS;
		try
		{
			if (started)
			{
				int size = QSNativeLib.QSretrieveBrands(deviceType, abbreviation);
				if (size > 0)
				{
					names = new String[size];
					for (int i = 0; i < names.length; i++)
						names[i] = QSNativeLib.QSgetBrandName(i);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);
		}
		return names;
	}

	/**
	 * Retrieve list of brand names but only if application is authorized.
	 * 
	 * @param deviceType
	 *            - device type name
	 * @param abbreviation
	 *            - device type abbreviation
	 * @param key
	 *            - application key
	 * 
	 * @return list of brand names
	 */
	public String[] getBrandsChecked(String deviceType, String abbreviation, String key)
	{
		return isAuthorized(key) ? getBrands(deviceType, abbreviation) : EMPTY_STRINGS;
	}

	public void startOnline()
	{
		try
		{
			if (started && QSApp.isNetworkAvailable())
			{
				logger.debug("QS online start");
				onlineStarted = true;
			}
			else
			{
				logger.debug("QS online start status = false. No Internet connection.");
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);
		}
	}

	/**
	 * Validate input key having in mind resulting key bundle.
	 * 
	 * @param key
	 *            - input key as string
	 * 
	 * @return true if keys are the same
	 */
	public boolean isValidKey(String key)
	{
		return (key != null && keyStore.validate(key));
	}

	/**
	 * Retrieve binary data for codeset with specified name
	 * 
	 * @param codesetName
	 *            - name of the codeset
	 * 
	 * @return binary result to be stored as codeset
	 */
	public byte[] loadCodeset(String codesetName)
	{
		byte[] cb = null;
		if (codesetName != null)
		{
			try
			{
				cb = (QSNativeLib.QSgetCodesetBinary(codesetName));
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				logger.logException(ex);
			}
			if (cb != null && cb.length <= 1)
			{
				cb = null;
			}
		}
		return cb;
	}

	public String[] getCodesetsByBrand(int brandIndex)
	{
		String[] res = EMPTY_STRINGS;
		try
		{
			if (started)
			{
				int size = QSNativeLib.QSretrieveCodesetsByBrand(brandIndex);
				if (size > 0)
				{
					res = new String[size];
					for (int i = 0; i < res.length; i++)
					{
						res[i] = QSNativeLib.QSgetCodesetName(i);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.d("UEI.SmartControl", ex.toString());
		}
		return res;

	}

	public String[] getOnlineModels(int brandId, String devType)
	{
		String[] names = EMPTY_STRINGS;
		try
		{
			if (started)
			{
				int res = QSNativeLib.QSonlineRetrieveModels(brandId, devType, 1);
				if (res == 0)
				{
					names = getModels(brandId, devType);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);
		}
		return names;
	}

	/**
	 * Unload engine core libraries and resets current state of the engine.
	 * 
	 * @return true if stopped
	 */
	public boolean stop()
	{
		logger.developer("Stopping QS lib");
		boolean res = false;
		try
		{
			res = (QSNativeLib.QSstop() == 0);
			logger.developer("QS lib stop result = " + res);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			logger.logException(ex);
		}
		logger.developer("Stopped QS lib");
		started = false;
		return res;
	}

	/**
	 * Check if application is authorized to use secure APIs.
	 * 
	 * @param key
	 *            - application key
	 * 
	 * @return true if authorized
	 */
	public boolean isAuthorized(String key)
	{
		return (QSApp.isActivated() ? keyStore.authorize(key) : false);
	}

	public String[] getCodesetsChecked(int deviceTypeId, String key)
	{
		return isAuthorized(key) ? getCodesets(deviceTypeId) : EMPTY_STRINGS;
	}

	/**
	 * Check if Quickset SDK is enabled.
	 * 
	 * @return true if enabled
	 */
	public boolean isActivated()
	{
		return QSApp.isEnabled();
	}
	
	public String[] getCodesetsByBrandChecked(int brandIndex, String key)
	{
		return isAuthorized(key) ? getCodesetsByBrand(brandIndex) : EMPTY_STRINGS;
	}	
	
	
	@Override
	public String getInterfaceDescriptor()
	{
		return INTERFACE_DESCRIPTOR;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
	{
		boolean res = false;

		switch (code)
		{
		// API implementations

			case IBinder.INTERFACE_TRANSACTION:
				reply.writeString(INTERFACE_DESCRIPTOR);
				res = true;
				break;

			case TRANSACTION_activate:
			{
				data.enforceInterface(getInterfaceDescriptor());
				String key = data.readString();				
				boolean result = this.activate(key);
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				res = true;
				break;

			}

			case TRANSACTION_isStarted:
			{
				data.enforceInterface(getInterfaceDescriptor());
				boolean result = this.isActivated();
				reply.writeNoException();
				reply.writeInt(result ? 1 : 0);
				res = true;
				break;
			}

			case TRANSACTION_getVersion:
			{
				data.enforceInterface(getInterfaceDescriptor());
				String version = this.getVersion();
				reply.writeNoException();
				reply.writeString(version);
				res = true;
				break;

			}

			case TRANSACTION_addDevice:
			{
				data.enforceInterface(getInterfaceDescriptor());
				String key = data.readString();
				String deviceType = data.readString();
				String name = data.readString();
				String codeset = data.readString();
				String brand = data.readString();

				Device dev = callback.createDevice(key, deviceType, name, codeset, brand, "");
				if (dev != null)
				{
					callback.saveAndNotify();
				}

				reply.writeNoException();
				if (dev != null)
				{
					reply.writeInt(1);
					dev.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				res = true;
				break;
			}

			case TRANSACTION_lookupCode:
			{
				data.enforceInterface(getInterfaceDescriptor());
				String deviceName = data.readString();
				int deviceId = data.readInt();

				String value = callback.getDeviceCodeset(deviceName, deviceId);
				reply.writeNoException();
				reply.writeString(value);
				res = true;
				break;
			}

			case TRANSACTION_getDeviceTypes:
			{
				data.enforceInterface(getInterfaceDescriptor());
				String key = data.readString();

				String[] types = this.getDeviceTypesChecked(key);
				reply.writeNoException();
				reply.writeStringArray(types);
				res = true;
				break;
			}

			case TRANSACTION_getBrands:
			{
				data.enforceInterface(getInterfaceDescriptor());
				String name = data.readString();
				String abbreviation = data.readString();
				String key = data.readString();
				String[] brands = this.getBrandsChecked(name, abbreviation, key);
				reply.writeNoException();
				reply.writeStringArray(brands);
				res = true;
				break;
			}

			case TRANSACTION_getModels:
			{
				data.enforceInterface(getInterfaceDescriptor());
				int brandId = data.readInt();
				String type = data.readString();
				String key = data.readString();
				String[] models = this.getModelsChecked(brandId, type, key);
				reply.writeNoException();
				reply.writeStringArray(models);
				res = true;
				break;
			}

			case TRANSACTION_getCodesets:
			{
				data.enforceInterface(getInterfaceDescriptor());
				int deviceTypeId = data.readInt();
				String key = data.readString();
				String[] codesets = this.getCodesetsChecked(deviceTypeId, key);
				reply.writeNoException();
				reply.writeStringArray(codesets);
				res = true;
				break;
			}

			case TRANSACTION_getCodesetsByBrand:
			{
				data.enforceInterface(getInterfaceDescriptor());
				int brandId = data.readInt();
				String key = data.readString();
				String[] codesets = this.getCodesetsByBrandChecked(brandId, key);
				reply.writeNoException();
				reply.writeStringArray(codesets);
				res = true;
				break;
			}

			case TRANSACTION_getFuzzyValues:
			{
				data.enforceInterface(getInterfaceDescriptor());
				int size = data.readInt();
				String key = data.readString();
				int[] values = this.getFuzzyValuesIfValid(size, key);
				reply.writeNoException();
				reply.writeIntArray(values);
				res = true;
				break;
			}

			case TRANSACTION_setFuzzyThreshold:
			{
				data.enforceInterface(getInterfaceDescriptor());
				int threshold = data.readInt();
				String key = data.readString();
				int th = this.adjustFuzzyThreshold(threshold, key);
				reply.writeNoException();
				reply.writeInt(th);
				res = true;
				break;
			}

			case TRANSACTION_getCodesetBinary:
			{
				data.enforceInterface(getInterfaceDescriptor());
				String key = data.readString();
				String codesetName = data.readString();
				byte[] result = this.getCodesetBinary(key, codesetName);
				reply.writeNoException();
				reply.writeByteArray(result);
				res = true;
				break;
			}

			case TRANSACTION_addDeviceWithSettings:
			{
				data.enforceInterface(getInterfaceDescriptor());
				String key = data.readString();
				String deviceType = data.readString();
				String name = data.readString();
				String codeset = data.readString();
				String brand = data.readString();
				String model = data.readString();
				Device dev = callback.createDevice(key, deviceType, name, codeset, brand, model);
				if (dev != null)
				{
					callback.saveAndNotify();
				}

				reply.writeNoException();
				if (dev != null)
				{
					reply.writeInt(1);
					dev.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else
				{
					reply.writeInt(0);
				}
				res = true;
				break;
			}

			case TRANSACTION_switchDatabase:
			{
				data.enforceInterface(getInterfaceDescriptor());
				int newDatabase = data.readInt();
				
				boolean status = this.switchDatabase(newDatabase);
				reply.writeNoException();
				reply.writeInt(status?1:0);
				res = true;
				break;
			}
			case TRANSACTION_getDevicesXml:
			{
				reply.writeNoException();
				byte[] devicesXml = this.getDevicesXml(data.readString());
				reply.writeInt(devicesXml.length);
				reply.writeByteArray(devicesXml);
				res = true;
				break;					
			}
		}

		if (!res)
		{
			res = super.onTransact(code, data, reply, flags);
		}
		return res;
	}
}
