package com.elvora.control.core;

import java.util.Hashtable;

/**
 * Pairs a display name with a property table for one device, tied to its owning setup.
 */
class DeviceEntry {

    final SetupBinder owner;

    public Hashtable properties;
    public String name;

    public DeviceEntry(SetupBinder owner, String name) {
        this.owner = owner;
        this.properties = new Hashtable();
        this.name = name;
    }

    @Override
    public String toString() {
        // Returning the name lets anything that prints or lists these entries show the name.
        return this.name;
    }
}
