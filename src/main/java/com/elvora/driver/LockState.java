/*
 * Declares three lock states, with Invalid first at ordinal zero.
 */
package com.elvora.driver;

public enum LockState {
    Invalid,
    Normal,
    Locked;
}
