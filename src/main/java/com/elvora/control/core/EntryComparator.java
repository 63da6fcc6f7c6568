package com.elvora.control.core;

import java.util.Comparator;

/**
 * Sorts SortEntry objects in ascending order of use count. The codeset value is ignored, and
 * equal counts compare as 0. Any other object type causes a ClassCastException.
 */
class EntryComparator implements Comparator {
	public int compareEntries(SortEntry entry1, SortEntry entry2){
		int comp = 0;
		// Compares the values directly instead of subtracting them, so large counts of opposite
		// sign cannot overflow and flip the sign.
		if( entry1.useCount>entry2.useCount )
			comp = 1;
		else if( entry1.useCount<entry2.useCount )
			comp = -1;
		return comp;
	}
	
	@Override
	public int compare(Object o1, Object o2) {
		return compareEntries((SortEntry)o1,(SortEntry)o2);
	}

}
