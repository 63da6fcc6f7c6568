/*
 * One int constant, ICON_RES, which is inlined into each caller at compile time.
 */
package com.elvora.resources;

public final class DefaultIcon {
    public static final int ICON_RES = 2130837504;
}
