/*
 * Declares three clear-mode constants: ClearAll, ClearLearnedCodes and
 * ClearUpgradeAndLeanredCodes.
 */
package com.elvora.driver;

public enum ClearMode {
    ClearAll,
    ClearLearnedCodes,
    ClearUpgradeAndLeanredCodes;
}
