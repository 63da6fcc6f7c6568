package com.elvora.device;

import android.os.Build;
import android.provider.Settings;

import com.elvora.control.core.QSApp;
import com.elvora.util.NetworkUtils;

import java.util.List;

/**
 * Facts about the device the service runs on.
 */
public class DeviceInfo {

    /** Set by QSApp from Build.MANUFACTURER. */
    public static Manufacturer manufacturer = Manufacturer.Unknown;

    private static String macAddress = "";

    /** The stored MAC, or the device's own one when none was stored. */
    public static String getMacAddress() {
        return macAddress != null && macAddress.length() > 0 ? macAddress : NetworkUtils.getMacAddress();
    }

    public static void setMacAddress(String mac) {
        macAddress = mac;
    }

    public static String getSerialNumber() {
        return Build.SERIAL;
    }

    /** The Android id, or "" where the platform has none. */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(QSApp.getContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return id != null ? id : "";
    }

    /** The identifier that unlock users are listed by. */
    public static String getDeviceIdentifier() {
        return getDeviceId();
    }

    /** The application key: the first key QSApp loaded, or null when none was loaded. */
    public static byte[] getAppKey() {
        List keys = QSApp.getKeys();
        return keys.isEmpty() ? null : (byte[]) keys.get(0);
    }

    public static String getDeviceKey() {
        return getSerialNumber() + getDeviceId();
    }
}
