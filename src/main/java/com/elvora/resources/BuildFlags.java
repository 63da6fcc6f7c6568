/*
 * One compile-time boolean constant; its value is inlined into callers, so changing it needs them
 * recompiled.
 */
package com.elvora.resources;

public final class BuildFlags {
    public static final boolean ENABLED = false;
}
