package com.elvora.control.core;

import java.util.Comparator;

/**
 * Sorts SortEntry objects in ascending order of priority. The weight is ignored, and equal
 * priorities compare as 0. Any other object type causes a ClassCastException.
 */
class EntryComparator implements Comparator {
	public int compareEntries(SortEntry entry1, SortEntry entry2){
		int comp = 0;
		// Compares the values directly instead of subtracting them, so large priorities of
		// opposite sign cannot overflow and flip the sign.
		if( entry1.priority>entry2.priority )
			comp = 1;
		else if( entry1.priority<entry2.priority )
			comp = -1;
		return comp;
	}
	
	@Override
	public int compare(Object arg0, Object arg1) {
		return compareEntries((SortEntry)arg0,(SortEntry)arg1);
	}

}
