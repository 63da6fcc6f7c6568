package com.elvora.control.core;

/**
 * Orders entries by priority; the weight is only carried along.
 */
class SortEntry {
	final IrBlasterBinder owner;
    public int priority;
    public short weight;
	
	public SortEntry(IrBlasterBinder owner, short weight){
		this.owner = owner;
		// Starts at 0, so new entries tie under EntryComparator.
		this.priority = 0;
		this.weight = 0;
		this.weight = weight;
	}
	
}
