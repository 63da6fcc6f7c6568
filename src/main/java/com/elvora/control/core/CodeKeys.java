/*
 * Holds shared key-name constants and a SetupBinder reference; the class adds no other behavior.
 */
package com.elvora.control.core;

public class CodeKeys {
    public static final String KEY_CODES = "Codes";
    public static final String KEY_COUNT = "Count";
    public static final String KEY_CODE = "Code";
    public static final String KEY_INDEX = "Index";
    public static final String KEY_KEYS = "Keys";
	
	final SetupBinder controller;

	public CodeKeys(SetupBinder controller){
		this.controller = controller;
	}

}
