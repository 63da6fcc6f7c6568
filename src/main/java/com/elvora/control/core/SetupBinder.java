/*
 * Exposes the setup service over Android Binder: onTransact reads a transaction code and its
 * parcel arguments, calls the matching public method and writes the result back. Most calls first
 * go through checkRegistrationState (activation plus service and device-manager readiness) and
 * isSessionValid (a serial check of the key plus a match against the token issued by
 * touchSession). Nearly every method records a status in lastResult, which getLastResult returns
 * and logLastResult logs. The manual flow keeps its state in a shared ControlState: device types
 * or categories, then brands, then a codeset list from a brand or model search, then test keys
 * sent through the IR blaster, then a device saved through DeviceManager. A second flow reads a
 * setup map file, unzipped from a bundled asset into app storage, into a CodeMatcher, and steps
 * through tests with moveToNextSetupTest and reportTestResult until a codeset can be added.
 */
package com.elvora.control.core;

import android.os.Binder;
import android.os.Environment;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.elvora.blaster.BlasterDevice;
import com.elvora.codematch.CodeMatcher;
import com.elvora.codematch.MatchResult;
import com.elvora.codematch.SearchState;
import com.elvora.control.BlasterDiscoveryCallback;
import com.elvora.control.BlasterDiscoveryCallback$Stub;
import com.elvora.control.Device;
import com.elvora.control.ISetupReadyCallback;
import com.elvora.control.ISetupReadyCallback$Stub;
import com.elvora.control.Service;
import com.elvora.control.StatusCodes;
import com.elvora.device.DeviceInfo;
import com.elvora.driver.UeiDiscovery;
import com.elvora.filelog.FileLogger;
import com.elvora.filelog.FileUtils;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.online.AuthenticateUserResponse;
import com.elvora.quickset.online.ModelSearchByLoadResponse;
import com.elvora.quickset.online.ModelSearchResponse;
import com.elvora.quickset.online.QuickSetApi;
import com.elvora.quicksetsdk.R;
import com.elvora.security.keys.KeyCodec;
import com.elvora.security.keys.SerialKeyStore;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Holds one service's setup session: selection state, the active setup map, the cached online key
 * and the status of the last call. Because lastResult is overwritten by almost every method,
 * including the validation helpers, getLastResult only describes the most recent call that reached
 * this object.
 */
public class SetupBinder extends Binder {

	/**
	 * Transaction codes dispatched by onTransact; a caller must send the same numbers. Codes 1 and
	 * 2 are declared at the end of the class, and any code not listed falls through to
	 * Binder.onTransact.
	 */
	static final int TRANSACTION_getApiVersion = 3;
	static final int TRANSACTION_touchSession = 4;
	static final int TRANSACTION_getServiceName = 5;
	static final int TRANSACTION_getServiceVersion = 6;
	static final int TRANSACTION_getSetupVersion = 7;

	static final int TRANSACTION_getConnectedDevices = 8;
	static final int TRANSACTION_deleteDevice = 9;
	static final int TRANSACTION_getDeviceTypes = 10;
	static final int TRANSACTION_getDevicesCount = 11;
	static final int TRANSACTION_getBrandsForDeviceType = 12;
	static final int TRANSACTION_getCodesetCountByBrand = 13;
	static final int TRANSACTION_getCodesetCountByBrandModel = 14;
	static final int TRANSACTION_addDeviceByIndex = 15;
	static final int TRANSACTION_addDeviceByIndexWithName = 16;
	static final int TRANSACTION_renameDevice = 17;
	static final int TRANSACTION_getCodesetKeys = 18;
	static final int TRANSACTION_sendTestKeyPress = 19;
	static final int TRANSACTION_getBlasterStatus = 20;
	static final int TRANSACTION_startBackgroundLoad = 21;
	static final int TRANSACTION_getLastResult = 22;
	static final int TRANSACTION_isQuicksetRegistered = 23;
	static final int TRANSACTION_validateSession = 24;
	static final int TRANSACTION_getCodesetsAsXml = 25;
	
	static final int TRANSACTION_registerCallback = 26;
	static final int TRANSACTION_unregisterCallback = 27;
	static final int TRANSACTION_getDeviceCategories = 28;
	static final int TRANSACTION_getCodesetTestKeys = 29;	
	static final int TRANSACTION_sendTestKey = 30;
	static final int TRANSACTION_getBrandXml = 31;
	static final int TRANSACTION_isSetupMapAvailable = 32;
	static final int TRANSACTION_loadSetupMap = 33;
	static final int TRANSACTION_reportTestResult = 34;
	static final int TRANSACTION_moveToNextSetupTest = 35;	
	static final int TRANSACTION_addDeviceFromActiveMap = 36;
	static final int TRANSACTION_addDeviceFromActiveMapWithName = 37;	
	static final int TRANSACTION_getTestStatus = 38;
	
	static final int TRANSACTION_startBlasterDiscovery = 39;
	static final int TRANSACTION_resetBlasterState = 40;
	static final int TRANSACTION_selectBlasterByName = 41;
	static final int TRANSACTION_getLibraryVersion = 42;
	static final int TRANSACTION_getBlasterNames = 43;

	static final int TRANSACTION_searchCodesetsByBrandModel = 44;
	static final int TRANSACTION_getCodesetCountByBrandModelFlag = 45;
	static final int TRANSACTION_addDeviceByCodeset = 46;
	
	
	/**
	 * 10 * (60 * 1000) = 600,000 ms, that is ten minutes.
	 */
	public static final int TIMEOUT_MS = 10 * (60 * 1000);
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	
	
	/**
	 * Starting value of lastResult before any call has set a status.
	 */
	private final static int RESULT_NONE = 0;
	/**
	 * Minimum fuzzy match score for a local model once more than MODEL_LIST_LIMIT models match; it
	 * is also passed as the score argument of every online model search.
	 */
	private static final int SCORE_THRESHOLD = 60;
	private final static int SEARCH_TIMEOUT_MS = 5000;
	
	/**
	 * Public and not final, so it can be assigned before transactions arrive; every case in
	 * onTransact calls enforceInterface against this value.
	 */
	public static String DESCRIPTOR = "";
	
	/**
	 * Passed as the minimum-results argument of the online searches only when the category
	 * argument is 4; otherwise that argument is 0.
	 */
	private static final int SEARCH_SCORE_LIMIT = 50;
	private static final int STATE_OK = 0;
	private static final int STATE_PENDING = 1;
	private static final int STATE_FAILED = 2;
	
	
	
	/**
	 * When the local database returns this many models or fewer, every model's codesets are taken
	 * whatever its score.
	 */
	private static final int MODEL_LIST_LIMIT = 10;
	
	
	
	/**
	 * Shared zero-length result, so failing string-array calls return an empty array rather than
	 * null.
	 */
	private static final String[] EMPTY_STRINGS = new String[0];
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms; the cached online key is renewed once it is at least
	 * this old.
	 */
	private static final long CACHE_TTL_MS = 24 * 60 * 60 * 1000;
	private static final String EMPTY = "";
	
	
	/**
	 * Subfolder, inside the app's private resource directory, that holds the setup map files
	 * unzipped from the bundled asset.
	 */
	private static final String SETUP_MAP_FOLDER = "setupmaps";

	

	
	/**
	 * Selection state shared by every setup call: device types, brands, codesets, the test codeset
	 * and its keys, and the category-mode data.
	 */
	private ControlState setupState;
	/**
	 * IR blaster used to load codesets and send test keys; several methods check it for null
	 * before use.
	 */
	IrBlasterBinder blaster;
	QuickSetService codesetDatabase;
	/**
	 * Online key from QuickSetApi.authenticateUser, reused until authTimestamp is CACHE_TTL_MS
	 * old; empty means no successful authentication yet.
	 */
	private String onlineAuthKey = "";
	private long authTimestamp = 0;

	private DeviceManager deviceManager;
	private SerialKeyStore keyValidator;
	/**
	 * Single current session token, set only by touchSession. Issuing a new one invalidates every
	 * earlier token, since isSessionValid and validateSession compare against this one value.
	 */
	private volatile long sessionToken;
	/**
	 * Status of the most recent call; reported by getLastResult and logged by logLastResult.
	 */
	private int lastResult;
	FileLogger logger = null;
	UeiDiscovery discovery = null;
	/**
	 * Assigned by loadSetupMap and set back to null by both addDeviceFromActiveMap methods. While
	 * it is non-null, sendTestKeyPress sends testKeyCode instead of the key at the requested
	 * index.
	 */
	private CodeMatcher currentSetupMap;
	/**
	 * Absolute paths of the extracted setup map files; filled by the unzip step or, when empty, by
	 * scanning the folder.
	 */
	private Set<String> cachedSetupMapFiles;
	/**
	 * Key code chosen by moveToNextTest for the current setup map test.
	 */
	private int testKeyCode;
	
	

	public SetupBinder(DeviceManager deviceManager,
			IrBlasterBinder blaster, 
			int key1, 
			int key2,
			List keys)
	{
		// The key store must exist before the two int keys and the byte[] keys below are added to
		// it.
		keyValidator  = new SerialKeyStore();
		this.setupState = new ControlState(this);
		this.lastResult = RESULT_NONE;
		this.logger = null;
		this.currentSetupMap = null;
		this.cachedSetupMapFiles = new HashSet<>();
		this.testKeyCode = 0;
		this.discovery = null;
		this.deviceManager = deviceManager;
		// Gives the device manager a reference back to this binder before the background load and
		// the asset extraction below can use it.
		this.deviceManager.setDriverBridge(this);
		this.codesetDatabase = QuickSetService.getInstance();
		this.blaster = blaster;
		this.keyValidator.setSecondKey(key2);
		this.keyValidator.setFirstKey(key1);
		this.logger = FileLogger.getInstance();				
		this.discovery = UeiDiscovery.getInstance();
		// A null list leaves only the two int keys in the store; each element must be a byte[], or
		// the cast throws.
		if(keys != null)
		{
			for(Object item : keys)
			{
				this.keyValidator.addKey((byte[]) item);
			}
		}
		// Starts the ConfigLoaderThread only when checkRegistrationState returns 0; on a first run
		// before activation nothing is loaded here.
		startBackgroundLoad();
		// Needs deviceManager, assigned above, because the asset and the target folder are taken
		// from its Service.
		extractSetupMapsFromAssets();
	}

	public IBinder asBinder() {
		return this;
	}
	
	/*
	 * Get services version code
	 */
	public int getServiceVersionCode()
	{
		// The registration check here only refreshes lastResult for logging; the version code is
		// returned whatever the state.
		checkRegistrationState();
		logLastResult();
		return Service.versionCode;
	}
	
	/*
	 * Get services version string 
	 */
	public String getServiceName()
	{
		checkRegistrationState();
		logLastResult();
		return Service.versionName;
	}
	
	/*
	 * Get API version
	 */
	public int getApiVersion()
	{
		checkRegistrationState(); 
		logLastResult();
		// Returns the region value reported by QuickSetService.
		return QuickSetService.getRegion();
	}
	
	/*
	 * Get library version
	 */
	public String getLibraryVersion(long sessionToken, String privateKey)
	{
		 String version = EMPTY;
		 // On a failed key or token check, returns the empty string and leaves the failure status
		 // from isSessionValid in lastResult.
		 if(isSessionValid(sessionToken, privateKey))
		 {
			 version = blaster.getBlasterName();
			 lastResult = StatusCodes.SUCCESS;
		 }
		 logLastResult();
		 return version;
	}
	
	/*
	 * get library file name
	 */
	public String getLibraryName()
	{
		checkRegistrationState();
		logLastResult();
		// Falls back to "UNKNOWN" when no blaster was given.
		if(blaster != null)
		{
			return blaster.getBlasterFirmware();
		}
		return "UNKNOWN";
	}
	

	/*
	 * Session token
	 */
	public long touchSession()
	{
		// The token is the current time in milliseconds and is stored before the registration
		// check, so a token is issued even when the service is not ready.
		sessionToken = System.currentTimeMillis();
		checkRegistrationState();
		logLastResult();
		return sessionToken;
	}
	
	/*
	 * Start activities
	 */
	public int startBackgroundLoad()
	{
		// Returns lastResult, which at this point holds the registration result: 0, -1 or 9. The
		// worker runs on its own thread, so a 0 return does not mean the load has finished.
		int result = checkRegistrationState();
		if(result == 0)
		{
			ConfigLoaderThread worker = new ConfigLoaderThread(this);
			worker.start();
		}
		logLastResult();
		return lastResult;
	}

	
	/*
	 * Initialize quickset Services.
	 */
	public int initializeDatabase(final int region)
	{
		// Does nothing while QSApp is not enabled, leaving lastResult as the previous call set it.
		// On a successful start, codes are reloaded into setupState, setup maps are extracted
		// again, and the device manager is initialised last.
		if(QSApp.isEnabled())
		{
			
			if (codesetDatabase.startWithRegion(deviceManager.getService(), region)) {
				setupState.loadCodes();
				extractSetupMapsFromAssets();
				deviceManager.startInit();
				lastResult = StatusCodes.SUCCESS;
			}
			else
			{
				lastResult = StatusCodes.ERROR;
			}
		}
		logLastResult();
		return lastResult;
	}
	
	/*
	 * Activate quickset services with the given key
	 */
	public boolean activateQuickset(String activationKey)
	{
		boolean activated = false;
		// Only a key that passes the serial check activates the service; after activation the
		// registration check sets lastResult to 0 or 9.
		if(keyValidator.checkSerial(activationKey))
		{
			logger.info("Activating Quickset services....");
			QSApp.activate();
			checkRegistrationState();
			logLastResult();
			activated = true;
		}
		else
		{
			lastResult = StatusCodes.INVALID_AUTH_KEY;
			logLastResult();
			logger.error("Failed to activate Quickset services....");
		}
		return activated;
	}
	
	
	/**
	 * Builds setupState.testKeys and testKeyNames for the codeset at codeIndex, which the caller
	 * has already range-checked. Keys from the codeset's prefix are kept, in order, when the
	 * blaster's key map contains them; free slots up to the prefix length are then filled from the
	 * tail keys found in the map; trailing empty slots are trimmed. Example: a prefix of 4 keys
	 * with 2 in the map and 1 tail key in the map fills 3 of 4 slots, so both arrays end with
	 * length 3.
	 */
	private String[] loadTestFunctions(String privateKey, int codeIndex)
	{
		setupState.testCodeset = setupState.codesets[codeIndex];
		byte[] prefixKeys = DeviceCodeUtils.getCodePrefix(setupState.testCodeset);
		byte[] extra = DeviceCodeUtils.getCodeTail(setupState.testCodeset);
		setupState.testKeyNames = new String[0];
		setupState.testKeys = new byte[0];	
		int totalKeys = prefixKeys.length;
		
		logger.developer("+++++++ loading test functions....");

		int index = 0;
		
		if(blaster != null)
		{
			logger.developer("test code: "+ setupState.testCodeset);
			// Unloads the previous codeset only when a different one is loaded; the same id stays
			// on the blaster.
			if((setupState.loadedCodeset != null) && (setupState.loadedCodeset.length() > 0) && (setupState.loadedCodeset.compareTo(setupState.testCodeset) != 0))
			{
				blaster.removeCodeset(setupState.loadedCodeset);
				setupState.loadedCodeset = "";
			}
			// fromModelSearch is passed as the fromOnline flag, which decides bit 0 of the codeset
			// data in loadCodeset.
			if(loadCodeset(privateKey, setupState.testCodeset, setupState.fromModelSearch, null))
			{
				setupState.loadedCodeset = setupState.testCodeset;
			}
			// The key map is requested even when the load failed; a null map selects the fallback
			// branch below.
			List keyList = blaster.getCodesetKeyMap(setupState.testCodeset);
			if(keyList != null)
			{				
				int keyCount = keyList.size();	
				// An empty key map leaves both arrays at length zero.
				if(keyCount > 0)
				{
					ArrayList codeKeys = new ArrayList(); //keys defined by codeset id
					ArrayList mappedKeys = new ArrayList(); //available in key map (may be a subset of full)
					
					for(byte keyCode : prefixKeys)
					{
						codeKeys.add(keyCode);
						if(keyList.contains(keyCode))
						{
							mappedKeys.add(keyCode);
							logger.developer("\tAdd Test Key: " + KeyNames.nameOf(keyCode) +"(" + (int) keyCode + ")");
						}
					}
					
					// Sized to the full prefix length, so tail keys can fill the slots that
					// unmapped prefix keys leave free.
					setupState.testKeyNames = new String[totalKeys];
					setupState.testKeys = new byte[totalKeys];
					
					for(index = 0; index < mappedKeys.size(); index++)
					{
						setupState.testKeys[index] = (Byte)mappedKeys.get(index);
						setupState.testKeyNames[index] = KeyNames.nameOf(setupState.testKeys[index]);
					}
					try
					{
						//fill the remaining slots from the codeset's extra keys
						if((mappedKeys.size() < totalKeys) && (extra != null))
						{				
							logger.developer("Adding new test keys...");
							// Tail keys are written from the first slot after the mapped prefix
							// keys.
							int metaSize = mappedKeys.size();
						
							for(int i = 0; i < extra.length; i++)
							{
								if(keyList.contains(extra[i]))
								{								
									setupState.testKeys[metaSize] = extra[i];
									setupState.testKeyNames[metaSize] = KeyNames.nameOf(extra[i]);				

									// Stops once every slot is filled, so a long tail list cannot
									// overrun the arrays.
									if(++metaSize >= totalKeys)
									{
										break;
									}							
								}		
							}
						}
							
							//check if array requires resize...
							index = 0;
							// index ends at the number of filled slots before the first null; with
							// no null the arrays are kept unchanged.
							boolean needTrim = false;
							for(String item : setupState.testKeyNames)
							{
								if(item == null)
								{
									needTrim = true;
									break;
								}
								index++;
							}
							if(needTrim)
							{
								
								byte[] resizedRawData 	= new byte[index];
								String[] indexData = new String[index];
								
								System.arraycopy(setupState.testKeys, 0, resizedRawData, 0, index);
								System.arraycopy(setupState.testKeyNames, 0, indexData, 0, index);
								setupState.testKeys = resizedRawData;
								setupState.testKeyNames = indexData;
							}
					}
					catch(Exception e)
					{
						logger.logException(e);
					}
					
				}
			}
			else
			{ 
				// With no key map from the blaster, every prefix key is offered as a test key, but
				// only when QSApp reports ready.
				if(QSApp.isReady())
				{
					setupState.testKeyNames = new String[prefixKeys.length];
					setupState.testKeys = new byte[prefixKeys.length];					
					for(index = 0; index < prefixKeys.length; index++)
					{
						setupState.testKeys[index] = prefixKeys[index];
						setupState.testKeyNames[index] = KeyNames.nameOf(setupState.testKeys[index]);							
					}
				}								
			}
		}
		else if(QSApp.isReady())
		{
			setupState.testKeyNames = new String[prefixKeys.length];
			setupState.testKeys = new byte[prefixKeys.length];
			for(index = 0; index < prefixKeys.length; index++)
			{
				setupState.testKeys[index] = prefixKeys[index];
				setupState.testKeyNames[index] = KeyNames.nameOf(setupState.testKeys[index]);					
			}
		
		}
		// SUCCESS is recorded even when the codeset could not be loaded onto the blaster.
		lastResult = StatusCodes.SUCCESS;
		logLastResult();		
		return setupState.testKeyNames;
	}
	

	/*
	 * Returns codeset id count by brand name
	 */
	public int getCodesetCountByBrand(long sessionToken, String privateKey, int brandIndex)
	{
		
		logger.info("    --- Retrieve codesets by Brand...");
		boolean valid = false;
		boolean registered = checkRegistrationState() == 0;
		
		if(registered)
		{
			valid =	isSessionValid(sessionToken, privateKey);
			if(valid)
			{
				// Checked against setupState.brands in both modes; getBrandsForDeviceType stores
				// the category brand names there too, so an index matches categoryBrands order.
				if(isValidArrayIndex(setupState.brands, brandIndex))
				{
					setupState.codesets = null;
					setupState.selectedModel = EMPTY;
					setupState.fromModelSearch = false;
					// removeUnusedCodes below resets loadedCodeset to empty when a blaster exists.
					setupState.loadedCodeset = setupState.testCodeset;
					setupState.fromOnlineSearch = false;
					if(!setupState.categoryMode)
					{
						setupState.categoryBrands = null;						
						setupState.selectedBrand = setupState.brands[brandIndex];	
						if(blaster != null)
						{
							// Drops earlier test codesets from the blaster, keeping only those
							// used by saved devices.
							removeUnusedCodes();
						}
						setupState.codesets = codesetDatabase.getCodesetsByBrand(brandIndex);
						lastResult = StatusCodes.SUCCESS;	
						logger.developer("    --- Retrieve total codesets: " + setupState.codesets.length);	
						logLastResult();	
						return setupState.codesets.length;
					}
					else
					{
						return loadCombinedCodesets(brandIndex);
					}
				}
			}
		}
		logLastResult();
		return 0;
	}
	

	
	/*
	 * Get codeset id count by brand and model search keyword
	 */	
	
	public int getCodesetCountByBrandModel(long sessionToken, String privateKey, int brandIndex, String model)
	{
		// Uses category 1 and mode state 1 with search flag 0, which sends an online search to
		// QuickSetApi.searchModelsEx.
		return searchCodesetsByBrandModel(sessionToken, privateKey, brandIndex, model, 1, 1, 0);
	}

	/*
	 * Get codeset id count by brand and model search keyword and search flag
	 */	
	public int getCodesetCountByBrandModelFlag(long sessionToken, String privateKey, int brandIndex, String model, int deviceCategory, int deviceModestate, boolean loadValue)
	{
		// A loadValue of true becomes flag 1 and false becomes flag 2; any non-zero flag makes the
		// online step use searchModelsByLoad, with its boolean set only for flag 1.
		return searchCodesetsByBrandModel(sessionToken, privateKey, brandIndex, model, deviceCategory, deviceModestate, loadValue ? 1 : 2);
	}
	
	/*
	 * Search codeset id count by brand and model keyword and state
	 */
	
	private  int searchCodesetsByBrandModel(long sessionToken, String privateKey, 
			int brandIndex, String model, int category, int modeState, int searchFlag)
	{
		logger.info("    --- Retrieve codesets by Brand/Model search: " + model);
		boolean valid = false;
		boolean registered = checkRegistrationState() == 0;

		if(registered)
		{
			// Refuses the search with MODEL_SEARCH_LOCKED whenever hasLocalDevice returns true,
			// which includes the case where the blaster reports ready.
			if(hasLocalDevice())
			{
				lastResult = StatusCodes.MODEL_SEARCH_LOCKED;
				logLastResult();
				return 0;
			}
			// Set before validation, so a failed call still leaves fromModelSearch true and
			// selectedModel empty.
			setupState.fromModelSearch = true;
			setupState.selectedModel = EMPTY;
			
			if(!setupState.categoryMode)
			{
				valid = isSessionValid(sessionToken, privateKey);
				if(valid)
				{
					// The keyword must be at least 3 characters; shorter ones return 0.
					if(isValidArrayIndex(setupState.brands, brandIndex) && model.length() > 2)
					{
						setupState.selectedBrand = setupState.brands[brandIndex];						
						ArrayList data = getModelCodesets(brandIndex, model, category, modeState, searchFlag);
						setupState.codesets = (String[]) data.toArray(new String[data.size()]);
									
						if(blaster != null)
						{							
							removeUnusedCodes();
						}
						// Clears both the test and loaded ids, so the next key request loads its
						// codeset afresh.
						setupState.loadedCodeset = setupState.testCodeset = EMPTY;							
						lastResult = StatusCodes.SUCCESS;
						logLastResult();
						// Set only after a successful search; createDeviceFromSetup stores it in
						// the new device record.
						setupState.selectedModel = model;
						return setupState.codesets.length;
					}
				}
			}
			else
			{
				// Cleared first so a failed category search leaves no previous brand entry
				// selected.
				setupState.selectedBrandEntry = null;
				valid = isSessionValid(sessionToken, privateKey);
				if(valid)
				{
					if(model.length() > 2)
					{
						setupState.selectedModel = model;
						return searchCodesetsByCategory(brandIndex, model, category, modeState, searchFlag);
					}
					
				}
			}
		}
		logLastResult();
		return 0;
	}

	/**
	 * Returns distinct codeset ids for models of the brand matching the keyword.
	 * getFuzzyValues(total) supplies one score per model, aligned with codes, and
	 * getCodesets(index) the ids of one model from that query. Example: with 8 models all are
	 * taken; with 15 models only those scoring at least 60; with 15 models and none reaching 60,
	 * every model's codesets are taken by the fallback loop.
	 */
	private ArrayList getModelCodesets(int brandIndex, String model, int category, int modeState, int searchFlag){
		
		ArrayList list = new ArrayList();
		String[] codes = codesetDatabase.getModels(brandIndex, model);		
		int total = codes != null ? codes.length : 0;
		
		// The online search runs only when the local database finds no model; with no network and
		// no local model the list stays empty.
		if((total == 0) && (QSApp.checkNetworkAvailable()))
		{
			list = searchOnlineModels(brandIndex, model, category, modeState, searchFlag);			
			// A failed online search finds no codesets.
			if(list == null)
			{
				list = new ArrayList();
			}
		}
		else
		{
			if(codes != null)
			{
				boolean addModel = false;
				int index = 0;
				int j;
				
				int[] matches = codesetDatabase.getFuzzyValues(total);
	
				for(index = 0; index < total; ++index)
				{
					logger.developer("Model: " + codes[index]);
	
					int score = matches[index];
					logger.developer("Model Match: " + codes[index] + " - " + score);
					addModel = (total <= MODEL_LIST_LIMIT) || (score >= SCORE_THRESHOLD);
	
					if(addModel)
					{
						logger.developer("Add Model: " + codes[index]);
						String[] codesetid = codesetDatabase.getCodesets(index);	
						for(j = 0; j < codesetid.length; ++j)
						{
							// Keeps the first occurrence of each id, so the order follows the
							// model order; each contains check scans the list.
							if(!list.contains(codesetid[j]))
							{
								list.add(codesetid[j]);
							}
						}
					} //-- if need to add model codesets
	
				}
	
				// Fallback when models matched but none passed the score filter.
				if((total > 0) && (list.size() == 0))
				{
					for(index = 0; index < total; index++)
					{
						String[] codesetid = codesetDatabase.getCodesets(index);
						for(j = 0; j < codesetid.length; ++j)
						{
							if(!list.contains(codesetid[j]))
							{									
								list.add(codesetid[j]);
							}
						}
					}
				}
			}
		}
		
		return list;
	}
	
	
	/*
	 * search codeset id count by device category and model state
	 */
	private int searchCodesetsByCategory(int categoryIndex, String model, int category, int modeState, int searchFlag)
	{
		// categoryIndex is a position in categoryBrands, filled by getCombinedBrands; without that
		// list the search fails with ERROR.
		if((setupState.categoryBrands == null) || (!isValidListIndex(setupState.categoryBrands, categoryIndex)))
		{
			lastResult = StatusCodes.ERROR;
			logLastResult();
			return 0;
		}
				
		
		setupState.fromModelSearch = true;
		setupState.selectedBrandEntry = (DeviceEntry) setupState.categoryBrands.get(categoryIndex);
		ArrayList codes = new ArrayList();
		int j = 0;
		
		setupState.selectedBrand = setupState.selectedBrandEntry.name;
		
		logger.developer("--- Device Category Brand Model searcht: " + setupState.selectedCategory.name + ", " + setupState.selectedBrandEntry.name + ", " + model);
		
		logger.developer(" @@@@@@ Get codesets for brand: " + setupState.selectedBrand);

		for(Enumeration e = setupState.selectedBrandEntry.properties.keys(); e.hasMoreElements();)
		{
			ArrayList localCodes;
			Integer key = (Integer) e.nextElement();			
			j = (Integer) setupState.selectedBrandEntry.properties.get(key);
		
			// The returned brand list is discarded; the call comes before getModelCodesets, whose
			// brand index j is a position in this type's brand list.
			codesetDatabase.getBrands(setupState.deviceTypes[key], "");			
			localCodes = getModelCodesets(j, model, category, modeState, searchFlag);			
			
			logger.developer("\t\t--- Device type: " + setupState.deviceTypes[key]);
			
			for(String name : (ArrayList<String>) localCodes)
			{
				if(!codes.contains(name))
				{
					logger.developer("\t\t----- Codeset: " + name);
					codes.add(name);					
				}
			}

		}
		setupState.codesets = (String[]) codes.toArray(new String[codes.size()]);
		
		logger.developer("\t\t--- Total codesets count: " + setupState.codesets.length);
		lastResult = StatusCodes.SUCCESS;
		logLastResult();
		return setupState.codesets.length;		
	}

	/*
	 * Search codeset id count by device category and model state (online)
	 */
	private ArrayList searchOnlineModels(int brandIndex, String model, int category, int modeState, int flag) 
	{
		ArrayList foundCodesets = null;
		
		try
		{
			logger.debug("Online model search....");
			HashSet uniqueCodesets = new HashSet();
			int resultCount = 0;
			String[] models = null;
			String[] codesets = null;
			String userId = QSApp.getOnlineUserId();
			String oemId = QSApp.getOemId();
			String region  = QSApp.getActivationUrl();
			String brand = getBrandName(brandIndex);								
			
			if((onlineAuthKey == null) || (onlineAuthKey.length() == 0) ||
			  	((System.currentTimeMillis() - authTimestamp) >= CACHE_TTL_MS))
			{
				AuthenticateUserResponse auth = QuickSetApi.authenticateUser(region, oemId, userId);
				if((auth != null) && (auth.AuthenticateUserResult == 0))
				{
					onlineAuthKey = auth.ueiRc;
					authTimestamp = System.currentTimeMillis();				
				}
			}		
			
			if((onlineAuthKey != null) && (onlineAuthKey.length() > 0))
			{

				if(flag == 0)
				{
					ModelSearchResponse result = null;
					// Category 1 with mode state 1 uses searchModelsEx; other pairs go to
					// searchModelsWithMethod with the category and mode state.
					if((category == 1) && (modeState == 1))
					{
						result = QuickSetApi.searchModelsEx(region, QuickSetService.getRegion(), buildBrandKey(), brand, model, 
							SCORE_THRESHOLD, 0, 0, onlineAuthKey);
					}
					else
					{
						int minimumResults = 0;
						// Category 4 asks for at least SEARCH_SCORE_LIMIT results; any other
						// category passes 0.
						if(category == 4)
						{
							minimumResults = SEARCH_SCORE_LIMIT;
						}
						
						result = QuickSetApi.searchModelsWithMethod(region, QuickSetService.getRegion(), buildBrandKey(), brand, model, 
								SCORE_THRESHOLD, 0, minimumResults, category, modeState, onlineAuthKey);
					}					
					if(result != null)
					{
						models = result.models;
						codesets = result.codes;
						resultCount = result.resultTotal;
					}					
				}
				else
				{
					int minimumResults = 0;
					if(category == 4)
					{
						minimumResults = SEARCH_SCORE_LIMIT;
					}
					// Flags 1 and 2 both reach this branch; only flag 1 passes true to
					// searchModelsByLoad.
					boolean b = (flag == 1);
					ModelSearchByLoadResponse result = QuickSetApi.searchModelsByLoad(region, QuickSetService.getRegion(), buildBrandKey(), brand, model, 
							SCORE_THRESHOLD, 0, minimumResults, category, modeState, b, onlineAuthKey);
					if(result != null)
					{
						models = result.models;
						codesets = result.codes;
						resultCount = result.resultTotal;						
					}
				}
				if(models != null)
				{
					//build result
					logger.developer("Online model search result: " + resultCount);
					int index = 0;
					// Codesets are taken only when the two arrays pair up one to one; otherwise
					// the result is an empty list that still counts as a success.
					if(codesets.length == models.length)
					{
						for(index = 0; index < models.length; index++)
						{
							logger.developer("online Model: " + models[index] + " - " + codesets[index]);
							uniqueCodesets.add(codesets[index]);
						}
					}									
					
					// Built from a HashSet, so duplicates are gone and the original order is lost.
					foundCodesets = new ArrayList(uniqueCodesets);					
					setupState.fromOnlineSearch = true;
					setupState.fromModelSearch = true;						
					setupState.testCodeset = setupState.loadedCodeset = EMPTY;
					if(blaster != null)
					{							
						removeUnusedCodes();
					}																			
					lastResult = StatusCodes.SUCCESS;
				}
				else
				{
					foundCodesets = null;
				}
			}		
			else
			{
				logger.developer("Online model search: authentication failed");
				foundCodesets = null;
			}
		}
		catch(Exception e)
		{
			logger.logException(e);
		}
		return foundCodesets;
		
	}
	
	
	/*
	 * load specific codeset id codes
	 */
	private boolean loadCodeset(String privateKey, 
			String codeSetId, boolean fromOnline, DeviceRecord record)
	{
		try{
			if(blaster != null)
			{
				logger.developer("load code: "+ codeSetId);		
				byte[] data = codesetDatabase.getCodesetBinary(privateKey, codeSetId);
				if((data != null) && (data.length > 0))
				{				
					logger.developer("Codeset binary: " + data.length);
					if(fromOnline)
					{
						// Online-sourced data also asks the device manager to start its online
						// sync when it is idle.
						deviceManager.startOnlineSyncIfIdle();
						data[0] &= ~0x1;
					}
					else
					{
						data[0] |= 0x1;
					}
					if(record != null)
					{
						record.data = data;
						record.version = QSNativeLib.QSgetRev();
						if(setupState.fromOnlineSearch)
						{
							record.timestamp = System.currentTimeMillis();
						}
					}
				//download data
				if(blaster.downloadCodesetData(codeSetId, data) == 0)
				{		
					return true;
				}
				else
				{
					if(blaster.hasCodeset(codeSetId) == 0)
					{
						return true;
					}
				}
					
				}
				
			}
		}
		catch(Exception e)
		{
			logger.logException(e);
		}
		return false;
	}
	
	/**
	 * Category-mode brand selection: appends the brand's codesets from each device type in the
	 * category and returns the total. lastResult starts as ERROR so an exception inside leaves a
	 * failure status; the list index is checked against categoryBrands.
	 */
	private int loadCombinedCodesets(int index)
	{
		int count = 0;
		lastResult = StatusCodes.ERROR;
		if(!isValidListIndex(setupState.categoryBrands, index))
		{
			logLastResult();
			return 0;
		}
		
		try
		{
			setupState.selectedBrandEntry = (DeviceEntry) setupState.categoryBrands.get(index);
			logger.developer("--- Retrieve codesets from combined device types for " + setupState.selectedBrandEntry.name);
			setupState.selectedBrand = setupState.selectedBrandEntry.name;
			setupState.selectedModel = EMPTY;
			
			
			logger.developer(" @@@@@@ Get codesets for brand: " + setupState.selectedBrand);
			ArrayList data = new ArrayList();
			
			if(blaster != null)
			{							
				removeUnusedCodes();
			}
			
			for(Enumeration e = setupState.selectedBrandEntry.properties.keys(); e.hasMoreElements();)
			{
				Integer key = (Integer) e.nextElement();
				int modelIndex = (Integer) setupState.selectedBrandEntry.properties.get(key);
				// The brand list is discarded; the call comes before getCodesetsByBrand, whose
				// index is a position in this type's brand list.
				codesetDatabase.getBrands(setupState.deviceTypes[key], "");	
				String[] items = codesetDatabase.getCodesetsByBrand(modelIndex);
				if((items != null) && (items.length > 0))
				{
					data.addAll(Arrays.asList(items));
					logger.developer("\t\t--- Device type: " + setupState.deviceTypes[key] + ", code count = " + items.length);
				
				}
			}
			
			count =  data.size();
			setupState.codesets = (String[]) data.toArray(new String[count]);
			
			lastResult = StatusCodes.SUCCESS;
			logger.developer("    --- Retrieve total codesets: " + setupState.codesets.length);			
		}
		catch(Exception e)
		{
			logger.logException(e);
		}
		logLastResult();
		return count;
	}	
	
	/**
	 * Checks the index against the list that getBrandName will read in the current mode; as a side
	 * effect it sets lastResult through the helper.
	 */
	private boolean isBrandIndexValid(int brandIndex)
	{
		return setupState.categoryMode ? isValidListIndex(setupState.categoryBrands, brandIndex) : 
			isValidArrayIndex(setupState.brands, brandIndex);
	}
	
	/**
	 * Maps the matcher state to the int returned to callers, from 0 for Idle to 7 for
	 * PerfectMatch; a state not listed is logged and reported as 0.
	 */
	private int getTestStatusCode(CodeMatcher codeMatcher) {
		int result = 0;
	    final SearchState state = codeMatcher.getState();
	    switch(state) {
		    case Idle:
		    	result = 0;
		    	break;
		    case Searching:
		    	result = 1;
		    	break;
		    case Candidate:
		    	result = 2;
		    	break;
		    case Failed:
		    	result = 3;
		    	break;
		    case FailedMaxTests:
		    	result = 4;
		    	break;
		    case BestMatch:
		    	result = 5;
		    	break;
		    case BestMatchMaxTests:
		    	result = 6;
		    	break;
		    case PerfectMatch:
		    	result = 7;
		    	break;
	    default: {
	        logger.developer("--- Setup Map: unhandled status: {0}", codeMatcher.getState());
	        break;
	      }
	    }
	    return result;
	}
	
	
	/**
	 * Add new device configuration from setup data
	 * @param privateKey
	 * @param codesetId
	 * @param deviceName
	 * @return
	 */
	private Device createDeviceFromSetup(String privateKey, String codesetId, String deviceName)
	{	
		Device device = null;
		DeviceRecord entry = new DeviceRecord(
				0,
				deviceName,				
				setupState.selectedDeviceType,
				setupState.selectedBrand,
				setupState.selectedModel,
				codesetId,						
				null,
				null);
		
		//add to device table			
		lastResult = deviceManager.addDevice(entry);
		if(lastResult == 0)
		{			
			configureDevice(privateKey, entry);
			startBackgroundLoad();
			deviceManager.saveAndNotify();
			logLastResult();
			device = entry.toDevice();
		}
		
		return device;
	}
	
	
	/**
	 * One letter naming the device type in setup map file names: the category's first letter in
	 * category mode, else the first character of the selected type's letters.
	 */
	private String getSetupMapDeviceType()
	{
		return setupState.categoryMode ? setupState.selectedCategory.letters[0] : DeviceCodeUtils.getTypeLettersById(setupState.selectedTypeIndex).substring(0, 1);
	}
	
	/**
	 * Find the cached setup map file for a brand name and device type
	 * @param brandName
	 * @param setupMapId
	 * @return
	 */
	private File findSetupMapFile(String brandName, String setupMapId)
	{
		String brandPattern;

		fillCachedSetupMapFileList();
		if(cachedSetupMapFiles != null)
		{
			File file;
			for(String path : cachedSetupMapFiles)
			{
				file = new File(path);
				brandPattern = sanitizeFileName(brandName);
				if(path != null)
				{
					if(matchesSetupMapFile(brandPattern, setupMapId, file.getName()))
					{
						logger.developer("--- findSetupMapInAppStorage: found map " + path);
						return file;
					}
				}
			}
		}
		logger.developer("--- findSetupMapInAppStorage: could not find map for brand " + brandName + ", device type " + setupMapId);
		return null;
	}
	
	/**
	 * No bounds check here; callers validate the index with isBrandIndexValid first.
	 */
	private String getBrandName(int index)
	{
		return setupState.categoryMode ? 
				((DeviceEntry) setupState.categoryBrands.get(index)).name :
					setupState.brands[index];
	
	}
	
	/**
	 * Every character outside A-Z, a-z and 0-9 becomes an underscore, so "B&O Play" becomes
	 * "B_O_Play".
	 */
	private String sanitizeFileName(String name)
	{
		if(name != null)
		{
			return name.replaceAll("[^A-Za-z0-9]", "_");
		}
		return null;
	}
	
	
	
	/**
	 * Selects the brand for the setup map flow with the same resets as getCodesetCountByBrand but
	 * loads no codeset list. setupState.codesets stays null, so the index-based add and key calls
	 * fail their checks while a map is active.
	 */
	private void configureSetupMapRoute(int brandIndex)
	{
		setupState.codesets = null;
		setupState.selectedModel = EMPTY;
		setupState.fromModelSearch = false;
		setupState.loadedCodeset = setupState.testCodeset;
		setupState.fromOnlineSearch = false;

		if(setupState.categoryMode)
		{
			setupState.selectedBrandEntry = (DeviceEntry) setupState.categoryBrands.get(brandIndex);
			setupState.selectedBrand = setupState.selectedBrandEntry.name;
		}
		else
		{
			setupState.categoryBrands = null;
			setupState.selectedBrand = setupState.brands[brandIndex];
		}
		logger.developer("--- Configured setup map route for brand " + setupState.selectedBrand);

	}

	

	/**
	 * Returns null when no matching file exists or reading fails.
	 */
	private byte[] readSetupMapBytes(String brandName, String setupDataId) {
		byte[] bytes = null;
		File setupMapFile;
		try {
			setupMapFile = findSetupMapFile(brandName, setupDataId);

			if (setupMapFile != null) {
				bytes = FileUtils.readBytes(setupMapFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return bytes;
	}
	

	
	/**
	 * Unzips the bundled setup map archive into the private folder and stores the returned paths
	 * as the cache. Files already in the folder are deleted first, so only the current archive's
	 * maps remain. If opening the asset fails, the folder and the cache are left as they were.
	 */
	private void extractSetupMapsFromAssets()
	 {
		 try
		 {
			 Service service = this.deviceManager.getService();
		     InputStream inputStream = service.getAssets().open(getAllSetupMapZipName());
		    
			 File folder = service.getDir(service.getResources().getString(R.string.ExternalResourceAssetFolder), 0);
			 File setupMapDir = new File(folder.getAbsolutePath() + File.separator + SETUP_MAP_FOLDER);
			 if(!setupMapDir.exists()) {
				 setupMapDir.mkdir();
			 }else {
				 try {
					 if(setupMapDir.isDirectory()) {
						 for(File file : setupMapDir.listFiles()) {
							 file.delete();					 
						 }
					 }
				 }catch(Exception e) {
					 e.printStackTrace();
				 }
			 }
			 
			 cachedSetupMapFiles = FileUtils.unzip(inputStream, setupMapDir.getAbsolutePath() + File.separator);			 
		       
		   } catch (Exception ex) {
		       ex.printStackTrace();
		   }
	} 
	
	/**
	 * The archive's asset name comes from a string resource, not from code.
	 */
	private String getAllSetupMapZipName() {
		return deviceManager.getService().getResources().getString(R.string.AllSetupMapZipFile);
	}

	
	/**
	 * Rebuilds the cache from the folder contents only when it is null or empty; a populated cache
	 * is used as is.
	 */
	private void fillCachedSetupMapFileList()
	{
		try {
			if(cachedSetupMapFiles == null || cachedSetupMapFiles.size() == 0) {
				logger.developer("fillCachedSetupMapFileList started");
				if(cachedSetupMapFiles == null) {
					cachedSetupMapFiles = new HashSet<>();
				}
				Service service = this.deviceManager.getService();
				File folder = service.getDir(service.getResources().getString(R.string.ExternalResourceAssetFolder), 0);
				File setupMapDir = new File(folder.getAbsolutePath() + File.separator + SETUP_MAP_FOLDER);
				if(!setupMapDir.exists()) {
					return;
				}
				File[] files = setupMapDir.listFiles();
				for (File file : files) {
					cachedSetupMapFiles.add(file.getAbsolutePath());
					logger.developer("fillCachedSetupMapFileList added " + file.getName());
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * The substring after the brand prefix still begins with the underscore, so setupMapId is
	 * searched in "_" plus the rest of the name.
	 */
	private boolean matchesSetupMapFile(String brandPattern, String setupMapId, String fileName)
	{
		if(fileName.toLowerCase().startsWith(brandPattern.toLowerCase() + "_" ) && fileName.substring(brandPattern.length()).contains(setupMapId))
		{
			return true;
		}
		return false;
	}
	
	
	
	/**
	 * Type-letter key sent to the online searches: in normal mode the selected type's letters with
	 * every non-letter removed, so "R,M" becomes "RM"; in category mode the category letters
	 * joined in order.
	 */
	private String buildBrandKey()
	{
		final StringBuffer buffer = new StringBuffer();
		if(!setupState.categoryMode)
		{
			String value = DeviceCodeUtils.getTypeLettersById(setupState.selectedTypeIndex);
			value = value.replaceAll("[^A-Za-z]", "");				
			buffer.append(value);
		}
		else
		{
			for(String letter : setupState.selectedCategory.letters)
			{
				buffer.append(letter);
			}			
		}
		return buffer.toString();
	}
	
	
	/**
	 * Sets lastResult as a side effect, so in a chain of checks the last one run decides the
	 * status left behind.
	 */
	public boolean isValidListIndex(List list, int index)
	{
		if((list == null) || (index < 0) || (index >= list.size()))
		{
			lastResult = StatusCodes.ERROR;
			return false;
		}
		lastResult = StatusCodes.SUCCESS;
		return true;
	}

	
	public boolean isValidArrayIndex(String[] items, int index)
	{
		if((items == null) || (index < 0) || (index >= items.length))
		{
			lastResult = StatusCodes.ERROR;
			return false;
		}
		lastResult = StatusCodes.SUCCESS;
		return true;
	} 	
	
	
	/**
	 * Remove device by ID
	 * @param sessionToken
	 * @param privateKey
	 * @param deviceId
	 * @return status code
	 */
	
	public int deleteDevice(long sessionToken, String privateKey, int deviceId)
	{
		if((checkRegistrationState() == 0) && isSessionValid(sessionToken, privateKey))
		{
			int removed = deviceManager.removeDevice(deviceId);
			startBackgroundLoad();
			lastResult = removed;
		}
		logLastResult();
		return lastResult;
	}
	
	
	/** check service, database initialization status and QuickSet license status*/
	public int checkRegistrationState()
	{
		int result;

		if(!QSApp.isActivated())
		{
			result = -1;
		}
		else if(QuickSetService.isServiceStarted() && DeviceManager.isInitialized())  
		{
			result = 0;
		}
		else
		{			
			result = 9;
		}
		
		lastResult = result;
		return result;
	}	

	/** check if quickset is registered*/
	public boolean isQuicksetRegistered()
	{
		boolean enabled = QSApp.isEnabled();
		logger.info("Quickset SDK registration status = " + enabled);
		checkRegistrationState();		
		logLastResult();
		return enabled;
		
	}
	
	/**
	 * Validate active session time
	 * @param sessionToken
	 * @return status code
	 */
	public int validateSession(long sessionToken)
	{

		lastResult = checkRegistrationState();

		if(lastResult == 0)
		{
			lastResult = this.sessionToken == sessionToken ? StatusCodes.SUCCESS : StatusCodes.INVALID_SESSION;
		}
		
		logLastResult();	
		return lastResult;		
	}	
	/**
	 * The string argument goes through the serial check and the long is compared with the stored
	 * token. The key is checked first, so a bad key reports INVALID_AUTH_KEY even when the token
	 * is also wrong.
	 */
	public boolean isSessionValid(long key, String sessionToken)
	{
		if(!keyValidator.checkSerial(sessionToken))
		{			
			lastResult = StatusCodes.INVALID_AUTH_KEY;
			return false;
		}
		
		if(this.sessionToken != key)
		{			
			lastResult = StatusCodes.INVALID_SESSION;
			return false;
		}
		lastResult = StatusCodes.SUCCESS;
		return true;
	}

	/**
	 * get last result code
	 * @return status code
	 */
	public int getLastResult()
	{
		return lastResult;
	}
	

	
	/**
	 * Report the discovered blasters to the device manager
	 */
	final void updateBlasterList()
	{
		int c;
		
		try
		{
			
			if(discovery != null)
			{			
				List items = discovery.getDevices();
				int i = 0;
				int count = blaster.getLocalBlaster() != null ? 1 : 0;				
				String[] uuids = new String[items.size() + count];
				if(count > 0)
				{
					uuids[0] = "LOCALIR";
					i += count;
				}
				
				for(c = 0; c < items.size(); c++)
				{
					uuids[i] = ((BlasterDevice)items.get(c)).uuid;
					i++;
				}
				
				int status = items.size() > 0 ? StatusCodes.SUCCESS : StatusCodes.NOT_FOUND;
				deviceManager.notifyDiscoveryCompleted(status, uuids);
			}			
		}	
		catch(Exception e)
		{
			
			e.printStackTrace();
		}
		

	}
	
	/**
	 * Writes the code listing from writeBscFile to DB_BSC.txt in a resource-named folder of
	 * external storage, only when the storage is mounted; errors are logged and dropped.
	 */
	private void writeBscToExternalStorage() {
		//Write BSC
		String state = Environment.getExternalStorageState();
		try {

		    if (Environment.MEDIA_MOUNTED.equals(state)) {
			    OutputStream out;
		   		File bscFile = null;
		    	try {
		    		File dir = new File(Environment.getExternalStorageDirectory() + deviceManager.getService().getResources().getString(R.string.ExternalFolder));
		    		if(!dir.exists()) {
		    			dir.mkdir();
		    		}		    		
		    			    		
			    	bscFile = new File(dir.getAbsolutePath() + "/DB_BSC.txt");
			    	out = new FileOutputStream(bscFile);
			    	writeBscFile(out);
			    	out.close();
			    	logger.developer("Writing BSC to External storage folder: " + bscFile.getAbsolutePath());
		    	}catch(Exception e) {
		    		e.printStackTrace();
		    		logger.logException(e);
		    	}
		    	
			      
		    }
		}catch(Exception e) {			
			e.printStackTrace();
			logger.logException(e);
		}
	}
	
	/**
	 * Writes a text listing of every device type's brands and codeset numbers. Each codeset id is
	 * read as one leading character followed by digits, printed zero-padded to four places, so
	 * "T123" prints as "0123". Brand names are left-justified in 40 columns.
	 */
	private void writeBscFile(OutputStream out) {
		int j;
		StringBuilder sb = new StringBuilder();
		String str;
		String[] codesets;
		String[] deviceTypes;
		String[] brandNames;
		int count = 0;
		
		logger.developer("Writing BSC file...");
		deviceTypes = codesetDatabase.getDeviceTypes();	
		if(deviceTypes != null){
			for(int i = 0; i < deviceTypes.length; i++)
			{		
				String name = deviceTypes[i];
				String letters = DeviceCodeUtils.nameToTypeLetter(name);
				logger.developer("Writing : " + name);
				
				List brandFilter = null;
				Hashtable modelList = null;			
				
				if((brandFilter != null) && (brandFilter.size() > 0))
				{
					modelList = new Hashtable();
			
		    		for(Iterator it = brandFilter.iterator(); it.hasNext();)
		    		{
		    			String modelName = (String) it.next();
		    			modelList.put(modelName, modelName);
		    		}
				}
				
				brandNames = codesetDatabase.getBrands(name, "");
				if(brandNames != null)
				{
					// A single type letter gets one section; a comma-separated list gets one
					// section per letter, holding only codesets whose id begins with that letter.
					if(letters.length() <= 1) {
						sb.append(String.format("###### Setup Codes For %s (%s) ######", name, letters));
						sb.append("\r\n");
						logger.developer("--- device brands...");
						int brandIndex = 0;
						for(String brand : brandNames)
						{					
							if((modelList == null) || modelList.containsKey(brand.toLowerCase()))
							{
								codesets = codesetDatabase.getCodesetsByBrand(brandIndex);
								sb.append(String.format("%-40s", brand));
								if(codesets != null)
								{
									count = 0;
							    	for(j = 0; j < codesets.length; j++)
							    	{
							    		sb.append(String.format("%04d", Integer.parseInt(codesets[j].substring(1))));
							    		sb.append(", ");
							    		// Breaks the line after every 8 codes unless the last code
							    		// was just written; 10 codes print 8 on the first line and
							    		// 2 on an indented second line.
							    		if((++count >= 8) && (j < codesets.length - 1))
							    		{
							    			count = 0;
							    			sb.append("\r\n");
							    			sb.append(String.format("%-40s", " "));
							    		}
							    	}
								}
								else
								{
									sb.append("NO ID");
								}
								sb.append("\r\n");
								try {
									out.write(sb.toString().getBytes());
								} catch (IOException e) {
									e.printStackTrace();
								}
								sb = new StringBuilder();
							}
							brandIndex++;
						}	
					}else {
						String[]  modes = letters.split(",");
						if(modes != null) {
							for(String mode : modes) {
								StringBuilder header = new StringBuilder();
								logger.developer("--- device mode letter: " + mode);
								// "R" gets the receiver header; any other letter in the list gets
								// the accessory header.
								if(mode.compareTo("R") == 0) {
									header.append("###### Setup Codes For Audio - Receiver (R) ######");
									header.append("\r\n");
								}else {
									header.append("###### Setup Codes For Audio - Accessory (M) ######");
									header.append("\r\n");
								}

								try {
									out.write(header.toString().getBytes());
								} catch (IOException e) {
									e.printStackTrace();
								}
								sb = new StringBuilder();
								logger.developer("--- device brands...");
								int brandIndex = 0;
								for(String brand : brandNames)
								{					
									codesets = codesetDatabase.getCodesetsByBrand(brandIndex);
									if(codesets != null){
										List filteredCodes = new ArrayList();
										for(j = 0; j < codesets.length; j++)
								    	{
											if(codesets[j].substring(0, 1).compareTo(mode) == 0) {
												str = String.format("%04d", Integer.parseInt(codesets[j].substring(1)));
									    		filteredCodes.add(str);
											}
										}
										if(filteredCodes.size() > 0) {
											sb.append(String.format("%-40s", brand));
											count = 0;
							    			for(j = 0; j < filteredCodes.size(); j++)
									    	{
									    		sb.append((String) filteredCodes.get(j));
									    		sb.append(", ");
									    		if((++count >= 8) && (j < filteredCodes.size() - 1))
									    		{
									    			count = 0;
									    			sb.append("\r\n");
									    			sb.append(String.format("%-40s", " "));
									    		}
									    	}
							    			
											sb.append("\r\n");
											try {
												out.write(sb.toString().getBytes());
											} catch (IOException e) {
												e.printStackTrace();
											}
											sb = new StringBuilder();
										}
									}
									brandIndex++;
								}
							}
						}
					}
				}
				
				// Two blank lines follow each device type, written along with anything still
				// buffered.
				sb.append("\r\n");
				sb.append("\r\n");
				try {
					out.write(sb.toString().getBytes());
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}	
	
	
	 /**
	  * Get codeset keys by codeset index
	  * @param sessionToken
	  * @param privateKey
	  * @param codesetIndex
	  * @return codeset keys
	 */
	public String[] getCodesetKeys(long sessionToken, String privateKey, int codesetIndex)
	{
		String[] keys;
		if(isSessionValid(sessionToken, privateKey) && isValidArrayIndex(setupState.codesets, codesetIndex))
		{
			keys = loadTestFunctions(privateKey, codesetIndex);
		}
		else
		{
			logLastResult();
			keys = EMPTY_STRINGS;
		}
		return keys;
		
	}
	
	/**
	 * Get supported device types
	 * @param sessionToken
	 * @param privateKey
	 * @return
	 */
	public String[] getDeviceTypes(long sessionToken, String privateKey)
	{		
		String[] values = null;	
			
		int status = checkRegistrationState();
		if(status == 0)
		{			
			boolean valid = isSessionValid(sessionToken, privateKey);
			if(valid)
			{				
				setupState.reset();
				if(!setupState.hasCodes())
				{
					setupState.deviceTypes = codesetDatabase.getDeviceTypes();
					DeviceCodeUtils.loadDeviceTypes(setupState.deviceTypes);
				}
				
				
				if(setupState.deviceTypes != null)
				{
					for(String item : setupState.deviceTypes)
					{
						logger.info(" #### Device type: " + item);
					
					}
					logger.info("Device types count: " + setupState.deviceTypes.length);
				}
				values = setupState.deviceTypes;
				lastResult = StatusCodes.SUCCESS;				
				logLastResult();
				return values;
			}
			lastResult = StatusCodes.INVALID_SESSION;
		}		
		logLastResult();
		return EMPTY_STRINGS;
	}

	/**
	 * Switches the selection to category mode and returns the category names in
	 * DeviceCodeUtils.DEVICE_TYPES order; the next getBrandsForDeviceType index refers to this
	 * list. Failures are reported as in getDeviceTypes.
	 */
	public String[] getDeviceCategories(long sessionToken, String privateKey)
	{	
		logger.info("---- get Device Categories ----");
		String[] values = null;	
		
		if(checkRegistrationState() == 0)
		{
			if(isSessionValid(sessionToken, privateKey))
			{				
				setupState.reset();
				
				if(!setupState.hasCodes())
				{
					setupState.deviceTypes = codesetDatabase.getDeviceTypes();
					DeviceCodeUtils.loadDeviceTypes(setupState.deviceTypes);
				}
				
				setupState.categoryMode = true;
				
				int index = 0;
				
				values = new String[DeviceCodeUtils.DEVICE_TYPES.size()];
				
				for(Iterator it = DeviceCodeUtils.DEVICE_TYPES.iterator(); it.hasNext();)
				{
					values[index++] = ((DeviceTypeInfo) it.next()).name;					
				}
			
				lastResult = StatusCodes.SUCCESS;
				logLastResult();				
				return values;				
			}
			lastResult = StatusCodes.INVALID_SESSION;
		}
		
		logLastResult();
		return EMPTY_STRINGS;
	}
	
	/**
	 * Loads the codeset at index onto the blaster and returns the key codes it supports, for use
	 * with sendTestCode. Unlike loadTestFunctions, any loaded codeset is removed first, even when
	 * it is the same id. Without a blaster, indexMap stays null and null is returned with
	 * NOT_FOUND.
	 */
	public int[] getTestKeyCodes(final long sessionToken, final String privateKey, final int index)
	{
		int codes[] = new int[0];
		if((checkRegistrationState() == 0) && isSessionValid(sessionToken, privateKey))
		{
			lastResult = StatusCodes.ERROR;
			if((setupState.codesets != null) && (index >=0) && (index < setupState.codesets.length))
			{
				setupState.testCodeset = setupState.codesets[index];
				setupState.testKeyNames = new String[0];
				setupState.testKeys = new byte[0];
				setupState.indexMap = null;
				
				if(blaster != null)
				{
					logger.developer("test code: " + setupState.testCodeset);
					if((setupState.loadedCodeset != null) && (setupState.loadedCodeset.length() > 0))
					{
						blaster.removeCodeset(setupState.loadedCodeset);
						setupState.loadedCodeset = EMPTY;
					}
					if(loadCodeset(privateKey, setupState.testCodeset, setupState.fromModelSearch, null))
					{
						setupState.loadedCodeset = setupState.testCodeset;
					}
					setupState.indexMap = blaster.getCodesetKeys(setupState.testCodeset);	
					lastResult = StatusCodes.SUCCESS;		
					
				}
				else
				{
					lastResult = StatusCodes.NOT_FOUND;
				}
				logLastResult();
				codes = setupState.indexMap;
			}
		}			
		return codes;
		
	}
	
	
	
	/**
	  * Get codeset table (XML format)
	  * @param sessionToken
	  * @param privateKey
	  * @return codesets
	 */
	
	public String getCodesetsAsXml(long sessionToken, String privateKey)
	{
		String xml = EMPTY;

		if(isSessionValid(sessionToken, privateKey))
		{
			
			if((setupState.codesets != null) && (setupState.codesets.length > 0))
			{
				ArrayList keys = new ArrayList();
				ArrayList values = new ArrayList();
				KeyCodec codec = new KeyCodec();			
				boolean savedFromModelSearch = setupState.fromModelSearch;
				
				setupState.fromModelSearch = false;
				
				try
				{
			
					String[] codes = null;
					String encodedKey;
					String s = "";
					
					for(int i = 0; i < setupState.codesets.length; i++)
					{					
						
						encodedKey = codec.encodeKey(QSApp.getPrivateKey()); 
						codes = loadTestFunctions(encodedKey, i);
						s = EMPTY;
						
						// Every codeset gets an entry; one with no test keys has an empty Keys
						// attribute.
						keys.add(i);
						
						if((codes != null) && (codes.length > 0))
						{
							StringBuilder sb = new StringBuilder();
							for(int j = 0; j < codes.length; j++)
							{
								sb.append(codes[j]);
								if(j < codes.length - 1)
								{
									sb.append(",");
								}
							}
							
							s = sb.toString();
						}
						values.add(s);	
					
					}
																	
					
				
					int imax = keys.size();
							
					ByteArrayOutputStream outStream = new ByteArrayOutputStream(16 * 1024);
					XmlSerializer serializer = null;
				     
				     try {
						XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
						parserFactory.setNamespaceAware(true);
						serializer = parserFactory.newSerializer();
				     } catch (XmlPullParserException e) {
						e.printStackTrace();
				     }
					
					 // If the factory failed above, serializer is null here; the exception goes to
					 // the outer catch, which returns the empty string with ERROR.
					 serializer.setOutput(outStream, "UTF-8");
					 
					 serializer.startDocument("UTF-8", true);		 	 
					 
					 serializer.startTag(null, "Codes");
					 serializer.attribute(null, "Count", Integer.valueOf(imax).toString());					 
					
					 for(int i = 0; i < imax; i++) {

						 serializer.startTag(null, "Code");  
						
						 serializer.attribute(null, "Index", ((Integer) keys.get(i)).toString());
						 serializer.attribute(null, "Keys", (String) values.get(i));
						 
						 serializer.endTag(null, "Code"); 

					 }
					 				 
					 serializer.endTag(null, "Codes");				 
					
					
					 serializer.endDocument();				 
						     
					 serializer.flush();
					 
					 byte[] resource = outStream.toByteArray();						
					 outStream.close();

					lastResult = StatusCodes.SUCCESS;
					logLastResult();
					
					xml = new String(resource);
					
				}
				catch(Exception e)
				{
					logger.logException(e);
					lastResult = StatusCodes.ERROR;
					xml = EMPTY;
				}
				setupState.fromModelSearch = savedFromModelSearch; 				
				
			}
		}
		
		logLastResult();		
		return xml;
	}
	
	 /**
	  * Get brands by device type index 
	  * @param sessionToken
	  * @param privateKey
	  * @param index
	  * @return brands
	 */
	public String[] getBrandsForDeviceType(long sessionToken, String privateKey, int index)
	{		
		int res = checkRegistrationState();
		boolean valid = false;
		
		if(res == 0)
		{
			valid = isSessionValid(sessionToken, privateKey);
			if(valid)
			{
				valid = isValidArrayIndex(setupState.deviceTypes, index);
				if(valid)
				{
					setupState.fromOnlineSearch = false;
					setupState.brands  = null;
					setupState.selectedModel = EMPTY;
					setupState.selectedBrand = EMPTY;
					setupState.fromModelSearch = false;  
					setupState.selectedBrandEntry = null;
					setupState.selectedTypeIndex = index;
						
					if(!setupState.categoryMode)
					{					
						setupState.selectedDeviceType = setupState.deviceTypes[index];
						setupState.brands = codesetDatabase.getBrands(setupState.selectedDeviceType, "");			
						lastResult = StatusCodes.SUCCESS;
					}
					else
					{
						setupState.brands = getCombinedBrands(index);
										
					}
					logLastResult();
					return setupState.brands;
				}
			}			
		}
		logLastResult();
		return EMPTY_STRINGS;
	}

	/**
	 * Merges the brands of every device type in the category into one DeviceEntry per name, whose
	 * properties map type id to the brand's index in that type. Example: "Acme" at index 4 for
	 * type 2 and index 7 for type 5 gives one entry holding {2:4, 5:7}. The list is cached by
	 * category name and sorted after being cached; the cache holds the same list object, so it is
	 * sorted too.
	 */
	private String[] getCombinedBrands(int index) {
		String[] data;
		logger.info("--- Get Combined Brands ----");
		data = EMPTY_STRINGS;
		if((index < 0) || (index >= DeviceCodeUtils.DEVICE_TYPES.size())){
			return data;
		}
		setupState.selectedCategory = (DeviceTypeInfo) DeviceCodeUtils.DEVICE_TYPES.get(index);		
		setupState.categoryBrands = (ArrayList) setupState.brandCache.get(setupState.selectedCategory.name);
		if(setupState.categoryBrands == null) {
			Hashtable uniqueItems = new Hashtable();
			
			setupState.categoryBrands = new ArrayList();
			for(String name : setupState.selectedCategory.letters) {
				int id = DeviceCodeUtils.findTypeIdByCode(name);
				logger.developer(" --- Retrieve brands from local DB: " + name  + " " + id);
				String[] brandNames = codesetDatabase.getBrands(
						setupState.deviceTypes[id], "");
				if(brandNames != null){
					logger.developer(" --- Brands total count = " + brandNames.length);
					
					for(int j = 0; j < brandNames.length; ++j) {
						DeviceEntry entry = (DeviceEntry) uniqueItems.get(brandNames[j]);
						if(entry == null) {
							entry = new DeviceEntry(this, brandNames[j]);
							uniqueItems.put(brandNames[j], entry);
							setupState.categoryBrands.add(entry);
						}
						entry.properties.put(id, j);
					}
				}				
			}
			setupState.brandCache.put(setupState.selectedCategory.name, setupState.categoryBrands);
			Collections.sort(setupState.categoryBrands, new NameComparator());			

		}
		else {
			logger.developer("    --- Retrieve brands from cached data --- ");
		}
		data = new String[setupState.categoryBrands.size()];
		for(int j = 0; j < setupState.categoryBrands.size(); j++) {
			data[j] = ((DeviceEntry) setupState.categoryBrands.get(j)).name;
		}
		logger.developer("    --- Retrieve total brands: " + data.length);
		lastResult = StatusCodes.SUCCESS;
		return data;
	}
	
	/*
	 * Keep only the codesets used by configured devices in the blaster library
	 */
	final void removeUnusedCodes()
	{
		try
		{
			logger.debug("removing unused codes...");
			DeviceRecord[] records = deviceManager.getDeviceEntries();
			List usedCodes = new ArrayList();
			if(records != null)
			{
				for(DeviceRecord record : records)
				{
					if(!usedCodes.contains(record.group))
					{
						usedCodes.add(record.group);
					}
				}
			}
			blaster.removeUnusedCodes(usedCodes);
			setupState.loadedCodeset = EMPTY;
		}
		catch(Exception e)
		{
			logger.logException(e);
		}
	}
	
	
	private void logLastResult()
	{
		logger.info("Last result code = " + lastResult + "(" + StatusCodes.getStatusMessage(lastResult) + ")");
	}
		

	/**
	  * Configure device
	  * @param privateKey
	  * @param entry
	 */
	public void configureDevice(String privateKey, DeviceRecord entry)
	{				
		if((entry != null) && (blaster != null))
		{
			
			logger.info("Configuring device: " + entry.name);
			boolean loaded = loadCodeset(privateKey, entry.group, false, entry);
			if(loaded)
			{
				try
				{
					entry.codesetIds = blaster.getCodesetKeys(entry.group);
				}
				catch(Exception e)
				{
					logger.logException(e);
				}
				
			}			
		}
	}
	
	/**
	 * Returns the blaster's ready flag when registered and a blaster exists, and true in every
	 * other case.
	 */
	public boolean hasLocalDevice()
	{
		int status = checkRegistrationState();
		if(status == 0)
		{
			if(blaster != null)
			{
				logLastResult();
				return blaster.isBlasterReady();
			} 
			else
			{
				lastResult = StatusCodes.NOT_FOUND;
			}
		}
		
		logLastResult();
		
		return true;	
		
	}
	
	/**
	 * start blaster discovery thread
	 * @return 0 on success
	 */
	public int startBlasterDiscovery(long sessionToken, String privateKey, BlasterDiscoveryCallback callback)
	{
		lastResult = StatusCodes.ERROR;
		if(isSessionValid(sessionToken, privateKey))
		{		
			logger.info("+++ Setup.startBlasterDiscovery...");				
			deviceManager.registerDiscoveryCallback(callback);
			(new BlasterDiscoveryThread(this)).start();
			lastResult = StatusCodes.SUCCESS;			
		} 
		else
		{
			logger.error("### startBlasterDiscovery: failed to authenticate key");
		}
		logLastResult();
		return lastResult;
	}

	/*
	 * Get Network blasters names
	 */
	public String[] getBlasterNames(long sessionToken, String privateKey)
	{		
		
		String[] details = EMPTY_STRINGS;		
				
		if((checkRegistrationState() == 0) && isSessionValid(sessionToken, privateKey) && (discovery != null))
		{
			List <BlasterDevice> list = discovery.getDevices();
			if(list != null)
			{
				List <String> names = new ArrayList<String>();
				for(BlasterDevice item : list)
				{
					names.add(item.properties.getName());						
				}
				details = names.toArray(new String[names.size()]);
			}
		}
		logLastResult();
		return details;
	}
	
	/**
	 * Succeeds only while discovery is running: it stops discovery and then pushes the current
	 * blaster list to the device manager.
	 */
	public int resetBlasterState(long sessionToken, String privateKey)
	{
		lastResult = StatusCodes.ERROR;
		if(isSessionValid(sessionToken, privateKey))
		{
			if((discovery != null) && (discovery.isRunning()))
			{
				discovery.stop();
				updateBlasterList();
				lastResult = StatusCodes.SUCCESS;
			}
			else
			{
				lastResult = StatusCodes.ERROR;
			}
		}
		logLastResult();
		return lastResult;
	}
	
	/*
	 * Select blaster by name
	 */
	public int selectBlasterByName(long sessionToken, String privateKey, String name)
	{
		lastResult = StatusCodes.ERROR;
		if(isSessionValid(sessionToken, privateKey))
		{
			if(blaster.selectBlaster(name))
			{
				lastResult = StatusCodes.SUCCESS;
				logger.info("Select Blaster success: " + name);				
				if(name.compareToIgnoreCase("LOCALIR") == 0)
				{
					QSApp.setInternalMacAddress(DeviceInfo.getMacAddress());
				}
				else
				{
					QSApp.setExternalMacAddress(name, blaster.getBlasterType());
				}				
			}
			else
			{
				lastResult = StatusCodes.ERROR;
				logger.info("Select Blaster failed: " + name);
			}
		}
		logLastResult();
		return lastResult;		
	
	}
	
	public void clearSetupState() {
		setupState.loadCodes();
	}
	
	/**
	 * Starts a setup map test for the brand: the map file for that brand and type letter is read
	 * into a new CodeMatcher, the selection is reset for the map route, and the first test is
	 * prepared. maxRetry and minRetry become the matcher's maximum tests and maximum matches.
	 * Returns a single-entry map from key code to key name, or null with ERROR on any failure.
	 */
	public Map loadSetupMap(long sessionToken, String privateKey, int brandIndex, int maxRetry, int minRetry) {
		Map status = null;
		if(isSessionValid(sessionToken, privateKey) && isBrandIndexValid(brandIndex)) {
			final String brandName = getBrandName(brandIndex);
			final String setupDataId = getSetupMapDeviceType();
			
			byte[] bytes = readSetupMapBytes(brandName, setupDataId);
			if(bytes != null) {
				try {
					// The matcher is replaced before deserializing, so a map that fails to load
					// still leaves a non-null currentSetupMap.
					currentSetupMap = new CodeMatcher();
					boolean ok = currentSetupMap.deserialize(bytes);
					logger.developer("--- Setup Map: loaded for {0}, {1}: {2}", brandName, setupDataId, ok);
					if (ok) {
						// Clearing testCodeset makes moveToNextTest load the first match's
						// codeset, since its id then differs.
						setupState.loadedCodeset = EMPTY;
						setupState.testCodeset = EMPTY;
						configureSetupMapRoute(brandIndex);
						this.currentSetupMap.setMaxTests(maxRetry);
						this.currentSetupMap.setMaxMatches(minRetry);
						
						status = moveToNextTest(privateKey);							
						this.lastResult = status == null ? StatusCodes.ERROR : StatusCodes.SUCCESS;	  
					} else {
						this.lastResult = StatusCodes.ERROR;	  
					}
				}catch(Exception e) {
					e.printStackTrace();
					this.lastResult = StatusCodes.ERROR;	  						
				}
			}else {
				logger.developer("--- Setup Map: not available for {0}, {1}", brandName, setupDataId);
				this.lastResult = StatusCodes.ERROR;	  
			}					
		} else {			
			this.lastResult = StatusCodes.ERROR;	 
		}
		logLastResult();
		return status;
	}
		
	/**
	 * Returns whether a map file exists for the brand and current type letter; SUCCESS means only
	 * that the lookup ran.
	 */
	public boolean isSetupMapAvailable(long sessionToken, String privateKey, int brandIndex) {
		boolean found = false;
		if (isSessionValid(sessionToken, privateKey) && isBrandIndexValid(brandIndex)) {
			try {
				final String brandName = getBrandName(brandIndex);
				final String setupDataId = getSetupMapDeviceType();
				File setupMapFile = findSetupMapFile(brandName, setupDataId);
				if(setupMapFile != null) {
					found = true;
				}
				
				logger.developer("--- isSetupMapAvailable: " + brandName + " " + setupDataId  + ": " + found);
				lastResult = StatusCodes.SUCCESS;
			}catch(Exception e) {
				e.printStackTrace();
				lastResult = StatusCodes.ERROR;
			}
		}else {
			lastResult = StatusCodes.ERROR;
		}
		
		logLastResult();
		return found;
	}
	
	/**
	 * Returns the device manager's data, or an empty array when not registered or the session
	 * check fails.
	 */
	public byte[] getBrandXmlResource(long sessionToken, String privateKey)
	{
		byte[] resource = new byte[0];
		if(checkRegistrationState() == 0)
		{
			if(isSessionValid(sessionToken, privateKey))
			{				
				resource = deviceManager.getEmptyData();
				if((resource != null) && (resource.length > 0))
				{
					lastResult = StatusCodes.SUCCESS;  
				}
				else 
				{
					logger.error("QS Services has failed to read Brand XML resource.");
					lastResult = StatusCodes.NOT_FOUND;
				}	
			}
			else
			{
				lastResult = StatusCodes.INVALID_SESSION;
			}			
		}	
		logLastResult();
		return resource;
	}
	
	
	/**
	 * Prepares the next test only while the matcher is Idle, Searching or Candidate; in any other
	 * state, including a final match or failure, it returns null with ERROR.
	 */
	public Map moveToNextSetupTest(final long sessionToken, final String privateKey) {
		
		Map map = null;
		if (isSessionValid(sessionToken, privateKey) && (currentSetupMap != null)) {
			
			switch(this.currentSetupMap.getState()) {
			case Idle:
			case Searching:
			case Candidate:
				map = moveToNextTest(privateKey);
				lastResult = StatusCodes.SUCCESS;
				break;
				
			default:
				logger.developer("--- Setup Map: can't move to next test, status: {0}", this.currentSetupMap.getState());
				this.lastResult = StatusCodes.ERROR;
				break;
			}
		} else {
			this.lastResult = StatusCodes.ERROR;
			
		}
		logLastResult();
		return map;
	}
	
	/**
	 * Turns the matcher's current match into the next test: the header is mapped to a key code,
	 * the codeset is loaded when it differs from testCodeset, and the key is stored in
	 * testKeyCode. A null testCodeset skips the load and leaves indexMap unchanged. Returns null
	 * when the load fails.
	 */
	private Map moveToNextTest(final String privateKey) {
		Map nextTest = new HashMap();
		MatchResult result = currentSetupMap.getCurrentMatch();
		Integer keyCode = KeyNames.codeOf(result.header);
		String keyName = KeyNames.nameOf(keyCode.intValue());
		nextTest.put(keyCode, keyName);
		logger.info("--- Setup Map: moveToNextTest: " + result.state);
		if((setupState.testCodeset != null) && (result.codeSetId.compareTo(setupState.testCodeset) != 0)) {
			if(!loadCodeset(privateKey, result.codeSetId, setupState.fromModelSearch, null)) {
				logger.info("--- Setup Map: Failed to download code for " + result.codeSetId);
				return null;
			}
			setupState.testCodeset = result.codeSetId;
			setupState.indexMap = blaster.getCodesetKeys(setupState.testCodeset);
		}
		testKeyCode = keyCode;
		logger.developer("--- Setup Map: moved to next test: {0}, {1} -> {2}, {3}", result.codeSetId, result.header, keyCode, keyName);
		return nextTest;
	}
	
	
	
	/**
	 * Passes the user's answer to the matcher and returns the new state code from
	 * getTestStatusCode, or -1 when the session fails or no map is loaded.
	 */
	public int reportTestResult(long sessionToken, String privateKey, boolean working) {
		
		int status = -1;
		
		logger.developer("--- Setup Map: reportTestResult {0}, ", working);
		if (isSessionValid(sessionToken, privateKey) && (currentSetupMap != null) ) {
			MatchResult result = currentSetupMap.advance(working);
			logger.developer("--- Setup Map: function worked: {0}, status: {1}, best code: {2}", working, result.state, result.codeSetId);
			status = this.getTestStatusCode(currentSetupMap);
			lastResult = StatusCodes.SUCCESS;
		}else {
			lastResult = StatusCodes.ERROR;
		}
			
		logLastResult();
		return status;
	}
	
	public int getTestStatus(long sessionToken, String privateKey) {

		int status = -1;
		
		if (isSessionValid(sessionToken, privateKey) && (currentSetupMap != null) ) {
			status = getTestStatusCode(currentSetupMap);
			lastResult = StatusCodes.SUCCESS;
		}else {
			lastResult = StatusCodes.ERROR;
		}
			
		logLastResult();
		return status;
	}
	
	/**
	 * Sends a raw key code on the current test codeset; indexMap must have been set by
	 * getTestKeyCodes or moveToNextTest, or the call fails with ERROR.
	 */
	public int sendTestCode(long sessionToken, String privateKey, int code) {
		lastResult = StatusCodes.ERROR;
		if(isSessionValid(sessionToken, privateKey))
		{
			if((blaster != null) && (setupState.indexMap != null)) {

				lastResult = blaster.sendIR(setupState.testCodeset, code, 0);
				
			} 
			else
			{
				lastResult = StatusCodes.ERROR;
			}
		}
		logLastResult();
		return lastResult;
	}
	
	/**
	 * code is an index into the current test key names, checked against testKeyNames. While a
	 * setup map is active the index is only validated and testKeyCode is sent instead; otherwise
	 * the key at that index is sent.
	 */
	public int sendTestKeyPress(long sessionToken, String privateKey, int code)
	{
		if(isSessionValid(sessionToken, privateKey))
		{
			if(isValidArrayIndex(setupState.testKeyNames, code))
			{
				if(blaster != null)
				{					
					if(currentSetupMap != null) {
						lastResult = blaster.sendIR(setupState.testCodeset, testKeyCode, 0);
					} else {
						lastResult = blaster.sendIR(setupState.testCodeset, setupState.testKeys[code], 0);
					}
				}
			}
			else
			{
				lastResult = StatusCodes.NOT_FOUND;
			}
		}
		logLastResult();
		return lastResult;		
	}

	
	/**
	 * Passes the stored token to isSessionValid, so the result depends only on registration and
	 * the key.
	 */
	public Device[] getConnectedDevices(String privateKey)
	{
		Device[] deviceDetails;
		
		if((checkRegistrationState() == 0) && (isSessionValid(sessionToken, privateKey)))
		{
			lastResult = StatusCodes.SUCCESS;	
			deviceDetails = deviceManager.getDevices();
		}
		else
		{
			logLastResult();
			deviceDetails = new Device[0];
		}
		return deviceDetails;
	}
	
	/**
	 * Returns the count whatever the registration state; the check only refreshes lastResult for
	 * logging.
	 */
	public int getDeviceCount()
	{
		checkRegistrationState();
		logLastResult();
		return deviceManager.getDeviceCount();
	}
	
	/**
	 * Renames the record in place and saves it, or reports NOT_FOUND for an unknown id.
	 */
	public int renameDevice(long sessionToken, String privateKey, int deviceId, String newName) {
		if((checkRegistrationState() == 0) && (isSessionValid(sessionToken, privateKey)))
		{
			DeviceRecord record = deviceManager.findDeviceById(deviceId);
			if(record == null)
			{
				lastResult = StatusCodes.NOT_FOUND;
			}
			else
			{
				record.name = newName;
				deviceManager.saveAndNotify();		
				lastResult = StatusCodes.SUCCESS;					
			}
		}
		logLastResult();
		return lastResult;	
	}
	
	
	/**
	 * Adds a device for the matcher's matched codeset, named "brand - type". In category mode the
	 * category name becomes the device type. The active map is cleared whatever the outcome, so a
	 * new loadSetupMap is needed before further map calls.
	 */
	public Device addDeviceFromActiveMap(long sessionToken, String privateKey) {
		
		Device device = null;		
		if (isSessionValid(sessionToken, privateKey) && currentSetupMap != null) {					
			final String codeSetId = currentSetupMap.getMatchedId();
			if(setupState.categoryMode) {
				setupState.selectedDeviceType = setupState.selectedCategory.name;
				setupState.selectedBrand = setupState.selectedBrandEntry.name;
			}										 		
			device = createDeviceFromSetup(privateKey, codeSetId, setupState.selectedBrand + " - " + setupState.selectedDeviceType);
		}else {
			lastResult = StatusCodes.ERROR;
		}
		currentSetupMap = null;
		logLastResult();
		return device;
	}
	
	/**
	 * Same as addDeviceFromActiveMap but with a caller-given name; the active map is cleared in
	 * every case.
	 */
	public Device addDeviceFromActiveMapWithName(long sessionToken, String privateKey, String deviceName) {
		
		Device device = null;		
		if (isSessionValid(sessionToken, privateKey) && currentSetupMap != null) {					
			final String codeSetId = currentSetupMap.getMatchedId();
			if(setupState.categoryMode) {
				setupState.selectedDeviceType = setupState.selectedCategory.name;
				setupState.selectedBrand = setupState.selectedBrandEntry.name;
			}										 		
			device = createDeviceFromSetup(privateKey, codeSetId, deviceName);
		}else {
			lastResult = StatusCodes.ERROR;
		}
		currentSetupMap = null;
		logLastResult();
		return device;
	}
	
	/**
	 * Adds the codeset at index in the current list under the given name; only failures are logged
	 * here, since createDeviceFromSetup logs a success.
	 */
	public Device addDeviceByIndexWithName(long sessionToken, String privateKey, int index, String deviceName) {
		String codeSetId;
		Device device = null;
		
		if((checkRegistrationState() == 0) && 
				(isSessionValid(sessionToken, privateKey)) && 
						 (isValidArrayIndex(setupState.codesets, index)))
		{
			codeSetId = setupState.codesets[index];
			if(setupState.categoryMode) {
				setupState.selectedDeviceType = setupState.selectedCategory.name;
				setupState.selectedBrand = setupState.selectedBrandEntry.name;
			}										 		
			device = createDeviceFromSetup(privateKey, codeSetId, deviceName);			
		}
		
		if(device == null) {
			logLastResult();
		}
		
		return device;
	}
	
	/**
	 * Same as addDeviceByIndexWithName, with the default "brand - type" name.
	 */
	public Device addDeviceByIndex(long sessionToken, String privateKey, int index) {
		
		String codeSetId;
		Device device = null;
		
		if((checkRegistrationState() == 0) && 
				(isSessionValid(sessionToken, privateKey)) && 
						 (isValidArrayIndex(setupState.codesets, index)))
		{
			codeSetId = setupState.codesets[index];
			if(setupState.categoryMode) {
				setupState.selectedDeviceType = setupState.selectedCategory.name;
				setupState.selectedBrand = setupState.selectedBrandEntry.name;
			}										 		
			device = createDeviceFromSetup(privateKey, codeSetId, setupState.selectedBrand + " - " + setupState.selectedDeviceType);			
		}			
		if(device == null) {
			logLastResult();
		}
		return device;
	}
	
	/**
	 * Adds a device for a known codeset id without a prior search. The codeset is loaded first,
	 * and a failed load returns null with NOT_FOUND. The device type comes from the codeset id,
	 * and an empty or null name becomes "brand - type".
	 */
	public Device addDeviceByCodeset(long sessionToken, String privateKey, String brand, 
			String model, String deviceName, String codeSetId) {
		Device device = null;
		logger.info("--- addDeviceByCodeset:  " + codeSetId);
		if((checkRegistrationState() == 0) && 
				(isSessionValid(sessionToken, privateKey)))
		{
			if(codeSetId != null && codeSetId.length() > 0)
			{
				if(loadCodeset(privateKey, codeSetId, false, null)) {
					setupState.selectedDeviceType = DeviceCodeUtils.getTypeDescription(codeSetId);
					setupState.selectedBrand = brand;
					setupState.selectedModel = model;
					setupState.testCodeset = codeSetId;
												
					deviceName = deviceName == null || deviceName.length() == 0 ? setupState.selectedBrand + " - " + setupState.selectedDeviceType : deviceName;
					device = createDeviceFromSetup(privateKey, codeSetId, deviceName);	
				}else {
					lastResult = StatusCodes.NOT_FOUND;
					logLastResult();
					logger.info("--- Codeset " + codeSetId + " is not found!");
					return device;
				}				
			}			
		}			
		if(device == null) {
			logLastResult();
		}
		logger.info("--- addDeviceByCodeset:  " + codeSetId + " DONE");
		return device;
	}
	
	/**
	 * Returns the blaster's flush result as the status, or NOT_FOUND with no blaster.
	 */
	public int getBlasterStatus(long sessionToken, String privateKey)
	{
		if(isSessionValid(sessionToken, privateKey))
		{		
			if(blaster != null)
			{
				lastResult = blaster.flushBlaster();	
			}
			else
			{
				lastResult = StatusCodes.NOT_FOUND;
			}
		}
		logLastResult();
		return lastResult;
		
	}

	@Override
	public String getInterfaceDescriptor() {
		return DESCRIPTOR;
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
		boolean handled = true;
		logger.developer( "Setup on Transact: "  + code);
		  switch(code)
		  {
		  	case TRANSACTION_getServiceVersion:
		  	{       		
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				reply.writeNoException();
				reply.writeInt(getServiceVersionCode());
        		break;
        	}
		  	case TRANSACTION_getServiceName:
		  	{       		
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				reply.writeNoException();
				reply.writeString(getServiceName());
        		break;
        	}        		
		  	case TRANSACTION_getSetupVersion:
		  	{       		
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				reply.writeNoException();
				reply.writeString(getLibraryName());
        		break;
        	}        		
		  	case TRANSACTION_getConnectedDevices:
		  	{       		
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				reply.writeNoException();
				// This call reads only the key string, with no session token before it.
				reply.writeTypedArray(getConnectedDevices(data.readString()), Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        		break;
        	}        		
        	
		  	case TRANSACTION_getLastResult:
        	{       		
        		data.enforceInterface(SetupBinder.DESCRIPTOR);
        		int result = getLastResult();
				reply.writeNoException();
				reply.writeInt(result);
        		break;
        	}
        	case TRANSACTION_startBackgroundLoad:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();
				// The session is checked here before starting; a failure is returned as
				// INVALID_SESSION.
				int result = isSessionValid(sessionToken, privateKey) ? startBackgroundLoad() : StatusCodes.INVALID_SESSION;
				reply.writeNoException();
				reply.writeInt(result);
        		break;
        	}
        	case TRANSACTION_getBlasterStatus:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);				
				long sessionToken = data.readLong();
				String privateKey = data.readString();				
				int status = getBlasterStatus(sessionToken, privateKey);
				reply.writeNoException();
				reply.writeInt(status);
        		break;
        	}
        	
        	case TRANSACTION_isQuicksetRegistered:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				boolean registered =  isQuicksetRegistered();
				reply.writeNoException();
				// Booleans are sent as ints: 1 for true, 0 for false.
				reply.writeInt(registered? 1 : 0);
        		break;
        	}
        	
        	case TRANSACTION_sendTestKeyPress:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();				
				int keyValue = data.readInt();
				int result = sendTestKeyPress(sessionToken, privateKey, keyValue);
				reply.writeNoException();
				reply.writeInt(result);
        		break;
        		
        	}
        	
        	case TRANSACTION_getDevicesCount:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				int result = getDeviceCount();
				reply.writeNoException();
				reply.writeInt(result);
        		break;
        	}

        	// Transaction 1 activates the service with the key read from the parcel.
        	case TRANSACTION_initialize:
			{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				String activationKey = data.readString();
        		reply.writeNoException();
				reply.writeInt(activateQuickset(activationKey) ? 1 : 0);
				break;
        	}
        	case TRANSACTION_initializeDatabase:
			{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				int region = data.readInt();
        		reply.writeNoException();
				reply.writeInt(initializeDatabase(region));
				break;
        	}
        	case TRANSACTION_getApiVersion:
			{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				reply.writeNoException();
				reply.writeInt(getApiVersion());
				break;
        	}
        	
        	case TRANSACTION_touchSession:
			{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				reply.writeNoException();
				reply.writeLong(this.touchSession());
				break;
        	}
        	
        	case TRANSACTION_validateSession:
			{
				data.enforceInterface(SetupBinder.DESCRIPTOR);				
				long sessionToken = data.readLong();
				reply.writeNoException();
				reply.writeInt(this.validateSession(sessionToken));
				break;
        	}
        	case TRANSACTION_renameDevice:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);				
				long sessionToken = data.readLong();
				String privateKey = data.readString();				
				int deviceId = data.readInt();
				String newName = data.readString();
				
				int result = renameDevice(sessionToken, privateKey, deviceId, newName);
				reply.writeNoException();
				reply.writeInt(result);
				break;
        	}
        	
        	case TRANSACTION_getLibraryVersion:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();
				String version = getLibraryVersion(sessionToken, privateKey);
				reply.writeNoException();
				reply.writeString(version);				
				break;
        	}

        	case TRANSACTION_getBlasterNames:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();
				String[] names = getBlasterNames(sessionToken, privateKey);
				reply.writeNoException();
				reply.writeStringArray(names);				
				break;
        	}        	
        	
        	
        	case TRANSACTION_startBlasterDiscovery:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();		
				int result = startBlasterDiscovery(sessionToken, privateKey, BlasterDiscoveryCallback$Stub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				reply.writeInt(result);				
				break;
        	}

        	case TRANSACTION_selectBlasterByName:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);				
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				String macaddress = data.readString();
				int result = selectBlasterByName(sessionToken, privateKey, macaddress);

				reply.writeNoException();
				reply.writeInt(result);				
				break;
        	}      	
			
        	case TRANSACTION_resetBlasterState:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();
				
				int result = resetBlasterState(sessionToken, privateKey);
				reply.writeNoException();
				reply.writeInt(result);				
				break;
        	}
        	

        	
        	case TRANSACTION_getDeviceTypes:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();
				String[] values = getDeviceTypes(sessionToken, privateKey);
				
				reply.writeNoException();
				reply.writeStringArray(values);
					
				break;
        	}
        	
        	case TRANSACTION_getDeviceCategories:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();
				String[] values = getDeviceCategories(sessionToken, privateKey);
				
				reply.writeNoException();
				reply.writeStringArray(values);
					
				break;
        	}
        	
        	
        	
        	case TRANSACTION_getBrandsForDeviceType:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				int index = data.readInt();
				String[]  result = getBrandsForDeviceType(sessionToken, privateKey, index);				
				reply.writeNoException();
				reply.writeStringArray(result);
				
				break;
			
			}
        	case TRANSACTION_getCodesetCountByBrand:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				int brandIndex = data.readInt();
				int count  = getCodesetCountByBrand(sessionToken, privateKey, brandIndex);				
				reply.writeNoException();
				reply.writeInt(count);
				
				break;
			
			}
        	case TRANSACTION_getCodesetCountByBrandModel:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				int brandIndex = data.readInt();
				String model = data.readString();
				int count  = getCodesetCountByBrandModel(sessionToken, privateKey, brandIndex, model);				
				reply.writeNoException();
				reply.writeInt(count);
				
				break;
			
			}
        	
        	case TRANSACTION_searchCodesetsByBrandModel:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				int brandIndex = data.readInt();
				String model = data.readString();
				int category = data.readInt();
				int modeState = data.readInt();
				
				// Search flag 0 selects the plain online search.
				int count  = searchCodesetsByBrandModel(sessionToken, privateKey, brandIndex, model, category, modeState, 0);				
				reply.writeNoException();
				reply.writeInt(count);
				
				break;
			
			}
        	
        	case TRANSACTION_getCodesetCountByBrandModelFlag:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				int brandIndex = data.readInt();
				String model = data.readString();
				int category = data.readInt();
				int modeState = data.readInt();
				// Any non-zero int is read as true.
				boolean flag = data.readInt() != 0;
				
				int count  = getCodesetCountByBrandModelFlag(sessionToken, privateKey, brandIndex, model, category, modeState, flag);				
				reply.writeNoException();
				reply.writeInt(count);
				
				break;
			
			}
        	case TRANSACTION_addDeviceByIndex:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				int deviceIndex = data.readInt();
				Device device = addDeviceByIndex(sessionToken, privateKey, deviceIndex);				
				reply.writeNoException();
				// A 1 followed by the device, or a lone 0 for no device, lets the caller read a
				// nullable result.
				if(device != null){
					reply.writeInt(1);
					device.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		        } else {
		          reply.writeInt(0);
		        }
				
				break;
			
			}
        	case TRANSACTION_addDeviceByIndexWithName:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();
				String privateKey = data.readString();
				int deviceIndex = data.readInt();
				String name = data.readString();
				Device device = addDeviceByIndexWithName(sessionToken, privateKey, deviceIndex, name);				
				reply.writeNoException();
				if(device != null){
					reply.writeInt(1);
					device.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		        } else {
		          reply.writeInt(0);
		        }
				
				break;
			
			}
        	case TRANSACTION_addDeviceFromActiveMap:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				Device device = addDeviceFromActiveMap(sessionToken, privateKey);				
				reply.writeNoException();
				if(device != null){
					reply.writeInt(1);
					device.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		        } else {
		          reply.writeInt(0);
		        }
				
				break;
			
			}
        	case TRANSACTION_addDeviceFromActiveMapWithName:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				String name = data.readString();
				Device device = addDeviceFromActiveMapWithName(sessionToken, privateKey, name);				
				reply.writeNoException();
				if(device != null){
					reply.writeInt(1);
					device.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		        } else {
		          reply.writeInt(0);
		        }
				
				break;
			
			}
        	case TRANSACTION_addDeviceByCodeset:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				String brand = data.readString();
				String model = data.readString();
				String name = data.readString();
				String codeset = data.readString();
				Device device = addDeviceByCodeset(sessionToken, privateKey, brand, model, name, codeset);				
				reply.writeNoException();
				if(device != null){
					reply.writeInt(1);
					device.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
		        } else {
		          reply.writeInt(0);
		        }
				
				break;
			
			}
        	case TRANSACTION_deleteDevice:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				int id = data.readInt();
				int result = deleteDevice(sessionToken, privateKey, id);				
				reply.writeNoException();
				reply.writeInt(result);
					
				break;				
			
			}
        	
        	case TRANSACTION_getCodesetKeys:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				int index = data.readInt();
				String[] values = getCodesetKeys(sessionToken, privateKey, index);				
				reply.writeNoException();
				reply.writeStringArray(values);				
				break;
			}
        	
        	case TRANSACTION_getTestStatus:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				int status = getTestStatus(sessionToken, privateKey);				
				reply.writeNoException();
				reply.writeInt(status);				
				break;
			}
        	
        	case TRANSACTION_moveToNextSetupTest:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				Map map = moveToNextSetupTest(sessionToken, privateKey);				
				reply.writeNoException();
				// The map is null when the session check fails, no map is loaded or the matcher is
				// in a final state.
				reply.writeMap(map);				
				break;
			}
        	case TRANSACTION_reportTestResult:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				boolean working = (data.readInt() != 0); 
				int status = reportTestResult(sessionToken, privateKey, working);			
				reply.writeNoException();
				reply.writeInt(status);				
				break;
			}
        	
        	case TRANSACTION_loadSetupMap:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				int index = data.readInt();
				int maxRetry = data.readInt();
				int minRetry = data.readInt();
				
				Map map = loadSetupMap(sessionToken, privateKey, index, maxRetry, minRetry);				
				reply.writeNoException();
				reply.writeMap(map);				
				break;
			}
        	case TRANSACTION_isSetupMapAvailable:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				int index = data.readInt();
				boolean status = this.isSetupMapAvailable(sessionToken, privateKey, index);				
				reply.writeNoException();
				reply.writeInt(status ? 1 : 0);				
				break;
			}
        	case TRANSACTION_sendTestKey:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				int testCode = data.readInt();
				int result = sendTestCode(sessionToken, privateKey, testCode);				
				reply.writeNoException();
				reply.writeInt(result);
					
				break;				
			
			}
        	case TRANSACTION_getCodesetTestKeys:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();
				int codeIndex = data.readInt();
				int[] codes = this.getTestKeyCodes(sessionToken, privateKey, codeIndex);
				reply.writeNoException();
				reply.writeIntArray(codes);
					
				break;				
			
			}
        	case TRANSACTION_getBrandXml:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();								
				byte[] resourceData = getBrandXmlResource(sessionToken, privateKey);
				reply.writeNoException();
				reply.writeByteArray(resourceData);
					
				break;				
			
			}
        	
        	
        	// Callback registration and removal need no session or key.
        	case TRANSACTION_registerCallback:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				ISetupReadyCallback callback = ISetupReadyCallback$Stub.asInterface(data.readStrongBinder());
				deviceManager.registerSetupReadyCallback(callback);				
				reply.writeNoException();
				
				break;
			}			
        	
        	case TRANSACTION_unregisterCallback:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				ISetupReadyCallback callback = ISetupReadyCallback$Stub.asInterface(data.readStrongBinder());
				deviceManager.unregisterSetupReadyCallback(callback);				
				reply.writeNoException();
				
				break;
			}			
        	
        	case TRANSACTION_getCodesetsAsXml:
        	{
				data.enforceInterface(SetupBinder.DESCRIPTOR);
				long sessionToken = data.readLong();				
				String privateKey = data.readString();				
				String values = getCodesetsAsXml(sessionToken, privateKey);				
				reply.writeNoException();
				reply.writeString(values);					
				break;				
			}
        	
        	default:
        		// Codes not handled above go to the Binder base class, which answers its own
        		// system transactions and returns false for the rest.
        		handled = super.onTransact(code, data, reply, flags);
        		break;
		  }
		return handled;
	}
	
	
	/**
	 * Codes 1 and 2 complete the transaction table declared at the top and must not reuse any of
	 * the codes 3 to 46.
	 */
	static final int TRANSACTION_initializeDatabase = 2;
	static final int TRANSACTION_initialize = 1;
	

}
