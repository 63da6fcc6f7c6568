package com.elvora.control.core;

/**
 * Orders entries by use count; the codeset value is only carried along.
 */
class SortEntry {
	final IrBlasterBinder owner;
    public int useCount;
    public short codeValue;
	
	public SortEntry(IrBlasterBinder owner, short codeValue){
		this.owner = owner;
		// Starts at 0, so new entries tie under EntryComparator.
		this.useCount = 0;
		this.codeValue = codeValue;
	}
	
}
