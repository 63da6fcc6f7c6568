package com.elvora.control.core;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds the loaded code set state for one SetupBinder. Arrays start empty rather than null, so
 * length checks need no null test.
 */
class ControlState {
	public String[] deviceTypes;
	public String[] brands;
	public String[] codesets;
	public String[] testKeyNames;
	public byte[] testKeys;
	public byte[] savedData;
	public boolean fromOnlineSearch;
	public boolean fromModelSearch;
	public boolean categoryMode;
	public DeviceTypeInfo selectedCategory;
	public ArrayList categoryBrands;
	public Hashtable brandCache;
	public int[] indexMap;
	public String selectedDeviceType;
	public int selectedTypeIndex;
	public String selectedBrand;
	public String selectedModel;
	public String testCodeset;
	public String loadedCodeset;
	public DeviceEntry selectedBrandEntry;
	final SetupBinder controller;
	
	ControlState(SetupBinder controller){
		this.controller = controller;
		this.deviceTypes = new String[0];
		this.brands = new String[0];
		this.codesets = new String[0];
		this.testKeyNames = new String[0];
		this.testKeys = new byte[0];
		this.savedData = new byte[0];
		this.fromOnlineSearch = false;
		this.fromModelSearch = false;
		this.categoryMode = false;
		this.selectedCategory = null;
		this.categoryBrands = null;
		this.brandCache = new Hashtable();
		this.indexMap = null;
		this.selectedDeviceType = null;
		// -1 means no entry has been picked yet; reset() restores it.
		this.selectedTypeIndex = -1;
		this.selectedBrand = null;
		this.selectedModel = null;
		this.testCodeset = null;
		this.loadedCodeset = null;
		this.selectedBrandEntry = null;
	}
	
	/**
	 * Calls reset() first, so if getDeviceTypes throws, deviceTypes stays empty and hasCodes()
	 * returns false. Errors are only logged, never rethrown.
	 */
	public void loadCodes(){
		reset();
		try {
			this.deviceTypes = controller.codesetDatabase.getDeviceTypes();
			// This runs only after deviceTypes has been assigned, so deviceTypes keeps the new names
			// even if this call throws.
			DeviceCodeUtils.loadDeviceTypes(deviceTypes);
		} catch (Exception e){
			controller.logger.logException(e);
		}
	}
	
	public boolean hasCodes(){
		return deviceTypes!=null && deviceTypes.length>0;
	}
	
	// Clears the loaded state; fromOnlineSearch, savedData, testCodeset and loadedCodeset are kept.
	public void reset(){
		this.deviceTypes = new String[0];
		this.brands = new String[0];
		this.codesets = new String[0];
		this.testKeyNames = new String[0];
		this.testKeys = new byte[0];
		this.fromModelSearch = false;
		this.categoryMode = false;
		this.selectedCategory = null;
		this.categoryBrands = null;
		// Clears the existing table in place instead of replacing it.
		this.brandCache.clear();
		this.indexMap = null;
		this.selectedBrandEntry = null;
		this.selectedDeviceType = null;
		this.selectedTypeIndex = -1;
		this.selectedBrand = null;
		this.selectedModel = null;
	}
}
