package com.elvora.control.core;

import java.util.Comparator;

/**
 * Orders device entries by name without regard to case, by comparing lower-cased names.
 */
class NameComparator implements Comparator {

    public int compareNames(DeviceEntry de0, DeviceEntry de1) {
        return de0.name.toLowerCase().compareTo(de1.name.toLowerCase());
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Throws ClassCastException for objects that are not DeviceEntry, and NullPointerException
        // if either name is null.
        return compareNames((DeviceEntry) o1, (DeviceEntry) o2);
    }
}
