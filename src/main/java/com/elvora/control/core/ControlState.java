package com.elvora.control.core;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Holds the loaded code set state for one SetupBinder. Arrays start empty rather than null, so
 * length checks need no null test.
 */
class ControlState {
	public String[] codeNames;
	public String[] keys;
	public String[] codes;
	public String[] indexes;
	public byte[] rawData;
	public byte[] savedData;
	public boolean ready;
	public boolean busy;
	public boolean cancelled;
	public DeviceTypeInfo activeSession;
	public ArrayList pending;
	public Hashtable cache;
	public int[] indexMap;
	public String lastName;
	public int lastIndex;
	public String selectedName;
	public String selectedCode;
	public String pendingCode;
	public String label;
	public DeviceEntry config;
	final SetupBinder controller;
	
	ControlState(SetupBinder controller){
		this.controller = controller;
		this.codeNames = new String[0];
		this.keys = new String[0];
		this.codes = new String[0];
		this.indexes = new String[0];
		this.rawData = new byte[0];
		this.savedData = new byte[0];
		this.ready = false;
		this.busy = false;
		this.cancelled = false;
		this.activeSession = null;
		this.pending = null;
		this.cache = new Hashtable();
		this.indexMap = null;
		this.lastName = null;
		// -1 means no entry has been picked yet; reset() restores it.
		this.lastIndex = -1;
		this.selectedName = null;
		this.selectedCode = null;
		this.pendingCode = null;
		this.label = null;
		this.config = null;
	}
	
	/**
	 * Calls reset() first, so if getCodeNames throws, codeNames stays empty and hasCodes() returns
	 * false. Errors are only logged, never rethrown.
	 */
	public void loadCodes(){
		reset();
		try {
			this.codeNames = controller.codesetDatabase.getDeviceTypes();
			// This runs only after codeNames has been assigned, so codeNames keeps the new names
			// even if this call throws.
			DeviceCodeUtils.loadDeviceTypes(codeNames);
		} catch (Exception e){
			controller.logger.logException(e);
		}
	}
	
	public boolean hasCodes(){
		return codeNames!=null && codeNames.length>0;
	}
	
	// Clears the loaded state; ready, savedData, pendingCode and label are kept.
	public void reset(){
		this.codeNames = new String[0];
		this.keys = new String[0];
		this.codes = new String[0];
		this.indexes = new String[0];
		this.rawData = new byte[0];
		this.busy = false;
		this.cancelled = false;
		this.activeSession = null;
		this.pending = null;
		// Clears the existing table in place instead of replacing it.
		this.cache.clear();
		this.indexMap = null;
		this.config = null;
		this.lastName = null;
		this.lastIndex = -1;
		this.selectedName = null;
		this.selectedCode = null;
	}
}
