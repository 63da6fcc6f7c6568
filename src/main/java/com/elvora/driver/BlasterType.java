/*
 * Three blaster model constants; MiniBlaster stores one in blasterModel.
 */
package com.elvora.driver;

public enum BlasterType {
    QSIRBlaster ,
    QSIROEMBlaster ,
    QSMiniBlaster
}
