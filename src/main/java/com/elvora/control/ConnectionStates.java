/*
 * Integer constants naming two connection states, ready and active.
 */
package com.elvora.control;

/**
 * Connection state codes.
 */
final public class ConnectionStates {
    public static final int STATE_READY = 1;
    public static final int STATE_ACTIVE = 2;
}
