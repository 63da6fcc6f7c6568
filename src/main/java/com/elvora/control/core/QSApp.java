/*
 * Holds process-wide state for the services as an Application singleton. onCreate stores the
 * instance, detects the manufacturer, loads four key blobs from assets and restores saved
 * settings; the static methods then read or change that one instance. The online identity (OEM id,
 * product id, vector and encoded user id) is derived when a MAC address arrives through the
 * internal or external setter, after which a runnable is posted to the main-thread handler.
 * Settings are stored as tag=value lines passed through ByteCodec, and network availability is
 * cached and refreshed at most every ten seconds.
 */
package com.elvora.control.core;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.elvora.control.Service;
import com.elvora.device.DeviceInfo;
import com.elvora.device.Manufacturer;
import com.elvora.driver.BlasterType;
import com.elvora.filelog.FileLogger;
import com.elvora.quickset.QSNativeLib;
import com.elvora.quickset.ntp.QuickSetCodec;
import com.elvora.quicksetsdk.R;
import com.elvora.util.codec.ByteCodec;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

// The main application class
public class QSApp extends Application {

    /**
     * Returns the Application itself, or null before onCreate has run.
     */
    public static Context getContext() {
        return instance;
    }

    /**
     * Calling this before onCreate throws NullPointerException, because instance is still null.
     */
    public static Handler getHandler() {
        return instance.handler;
    }

    public static String getOemId() {
        return instance.oemId;
    }

    /**
     * For one manufacturer and the single model named in a resource, drops the colons and prefixes
     * "tb": "AA:BB:CC" becomes "tbAABBCC". The model is compared case-insensitively. For any other
     * device the MAC is returned unchanged.
     */
    private String formatVizioMac(String mac) {
        // Vizio tablet
        if (DeviceInfo.manufacturer == Manufacturer.Vizio
                && Build.MODEL.compareToIgnoreCase(getResources().getString(
                        R.string.VizioModelSupported)) == 0) {
            // A MAC with no colons gives a single part, so the result is "tb" followed by the MAC
            // itself.
            String[] parts = mac.split(":");
            if (parts != null) {
                mac = "tb";

                for (String part : parts) {
                    mac += part;
                }
                log.developer("--- Vizio tablet MAC: " + mac);
            }
        }
        return mac;
    }

    /**
     * Holds, in order, the first private key, the second private key, the first public key and the
     * second public key. It contains only those loaded before any IOException in onCreate.
     */
    public static List getKeys() {
        return instance.keys;
    }

    /**
     * Clears the activation thread's running flag and interrupts it so a blocking wait ends, then
     * destroys QuickSetService. Failures are logged, and the file logger is closed last so the
     * logging above still works.
     */
    public static void shutdown() {

        try {

            if (instance.configThread != null) {
                instance.configThread.running = false;
                instance.configThread.interrupt();
            }

            QuickSetService.destroy();

        } catch (Exception ex) {
            instance.log.logException(ex);
        }

        Log.d("UEI.SmartControl", "QS shutdown complete");
        FileLogger.getInstance().close();
    }

    /**
     * Any manufacturer without its own case falls back to the same vector resource as the first
     * case.
     */
    private void setVectorForManufacturer(Manufacturer manufacturer) {
        switch (manufacturer) {
        case Motorola:
            vector = getResources().getString(R.string.OnlineVector_Motorola);
            break;

        case Vizio:
            vector = getResources().getString(R.string.OnlineVector_Vizio);
            break;

        default:
            vector = getResources().getString(R.string.OnlineVector_Motorola);
            break;

        }
    }

    /**
     * The MAC argument is not used; saveSettings reads the MAC from DeviceInfo instead.
     */
    public static void saveSettingsIfReady(String sMacAddress) {
        if (instance != null) {
            instance.saveSettings();
        }
    }

    /**
     * Identity setup for an externally connected blaster. The blaster type selects the OEM id and
     * product id pair, and the vector is a fixed value whatever the device manufacturer. A null or
     * empty MAC clears the three ids but keeps the vector and posts nothing.
     */
    public static void setExternalMacAddress(String mac, BlasterType type) {
        instance.log.developer("##### setExternalMACAddress: " + mac);

        if (mac != null && mac.length() > 0) {
            if (type == BlasterType.QSMiniBlaster) {
                instance.oemId = instance.getResources().getString(R.string.OnlineOEMId_MiniQS);
                instance.productId = instance.getResources().getString(
                        R.string.OnlineProductID_MiniIRBlaster);
            } else {
                instance.oemId = instance.getResources().getString(R.string.OnlineOEMId_NevoSmart);
                instance.productId = instance.getResources().getString(
                        R.string.OnlineProductID_QSIRBLaster);
            }

            // The vector must be set before encodeUserId, which reads it.
            instance.vector = instance.getResources().getString(R.string.OnlineVector_NevoSmart);

            instance.encodeUserId(mac);

            instance.log.developer("##### setExternalMACAddress: " + mac + " " + instance.oemId
                    + " - " + instance.productId + " - " + instance.userId);

            // Runs QSAppRunnable on the main-thread handler once all ids are in place.
            instance.postToHandler();
        } else {
            instance.oemId = "";
            instance.productId = "";
            instance.userId = "";
        }
    }

    public static boolean isReady() {
        return instance.ready;
    }

    /**
     * Returns the value cached by the last checkNetworkAvailable refresh; it is false until the
     * first refresh finds a connection.
     */
    public static boolean isNetworkAvailable() {
        return networkAvailable;
    }

    // Marks the services as activated and persists the settings
    public static void activate() {
        instance.activated = true;
        instance.saveSettings();
    }

    public static boolean isActivated() {
        return instance.activated;
    }

    public static boolean isEnabled() {
        return true;
    }

    /**
     * As a side effect, starts the activation thread when not registered. It returns the current
     * flag without waiting for that thread.
     */
    public static boolean isRegistered() {
        if (!instance.registered) {
            instance.startConfigThread();
        }
        return instance.registered;
    }

    /**
     * Returns null if the key asset failed to load in onCreate.
     */
    public static byte[] getPrivateKey() {
        return instance.privateKey;
    }

    public static String getOnlineUserId() {
        return instance.userId;
    }

    /**
     * Identity setup for the built-in blaster. The OEM id, product id and vector follow the
     * detected manufacturer, and the MAC is first passed through the model-specific reformatting
     * and then encoded. A null or empty MAC clears the ids and posts nothing.
     */
    public static void setInternalMacAddress(String mac) {
        if (mac != null && mac.length() > 0) {
            instance.setOemIdForManufacturer();

            instance.productId = instance.getProductId();

            // The vector is set before encodeUserId because the encoding depends on it.
            instance.setVectorForManufacturer(DeviceInfo.manufacturer);

            instance.encodeUserId(instance.formatVizioMac(mac));

            instance.postToHandler();

            instance.log.developer("##### setInternalMACAddress: " + mac + " " + instance.oemId
                    + " - " + instance.productId + " - " + instance.userId);
        } else {
            instance.oemId = "";
            instance.productId = "";
            instance.userId = "";
        }
    }

    public static byte[] getPrivateKey2() {
        return instance.privateKey2;
    }

    public static String getActivationUrl() {
        return instance.activationUrl;
    }

    // Set a fixed OEM id based on the manufacturer
    private void setOemIdForManufacturer() {
        String oemId = "";

        switch (DeviceInfo.manufacturer) {
        case Motorola:
            oemId = getResources().getString(R.string.OnlineOEMId_Motorola);
            break;

        case Vizio:
            oemId = getResources().getString(R.string.OnlineOEMId_Vizio);
            break;

        default:
            oemId = getResources().getString(R.string.OnlineOEMId_MiniQS);
        }
        log.debug("OEM Id = " + oemId);
        this.oemId = oemId;
    }

    /**
     * With a non-empty vector, encodes the MAC bytes through QuickSetCodec into a 500-byte buffer
     * and keeps the first len characters. If the vector is empty, or the encoding throws, userId
     * is the MAC as given.
     */
    private void encodeUserId(String mac) {
        if (vector != null && vector.length() > 0) {
            log.developer("--- Online: MAC = " + mac);
            log.developer("--- Online: Vector = " + vector);

            try {
                byte[] macBytes = mac.getBytes();
                byte[] encoded = new byte[500];
                int len = QuickSetCodec.encode(vector, macBytes, encoded);
                CharSequence text = new String(encoded);
                // len is a byte count used as a character index, which lines up only while each
                // output byte decodes to one character.
                mac = text.subSequence(0, len).toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        log.developer("--- Online: User id = " + mac);
        userId = mac;
    }

    public static String getReportingUrl() {
        return instance.reportingUrl;
    }

    /**
     * Lower-cases Build.MANUFACTURER and checks the three resource names in order, and the first
     * one contained wins. The resource strings must be lower-case to match. With no match,
     * DeviceInfo.manufacturer keeps its previous value.
     */
    private void detectManufacturer() {
        String manufacturer = Build.MANUFACTURER;

        if (manufacturer != null && manufacturer.length() > 0) {
            String strMot = getResources().getString(R.string.Manufacture_Motorola);
            String strVizio = getResources().getString(R.string.Manufacture_Vizio);
            String strLG = getResources().getString(R.string.Manufacture_LG);

            if (manufacturer.toLowerCase().contains(strMot)) {
                DeviceInfo.manufacturer = Manufacturer.Motorola;
            } else if (manufacturer.toLowerCase().contains(strVizio)) {
                DeviceInfo.manufacturer = Manufacturer.Vizio;
            } else if (manufacturer.toLowerCase().contains(strLG)) {
                DeviceInfo.manufacturer = Manufacturer.LG;
            }

            log.info("Manufacture = " + manufacturer);
        }

        // Set vector to a fixed string for the manufacturer
        setVectorForManufacturer(DeviceInfo.manufacturer);
    }

    /**
     * For the first manufacturer, the product id depends on whether the model is in the supported
     * list. The third manufacturer and the default share the same product id resource.
     */
    private String getProductId() {
        String productId = "";

        switch (DeviceInfo.manufacturer) {
        case Motorola:
            if (isModelSupported()) {
                productId = getResources().getString(R.string.OnlineProductID_Motorola);
            } else {
                productId = getResources().getString(R.string.OnlineProductID_MiniIRBlaster);
            }
            break;

        case Vizio:
            productId = getResources().getString(R.string.OnlineProductID_Vizio);
            break;

        case LG:
            productId = getResources().getString(R.string.OnlineProductID_MiniIRBlaster);
            break;

        default:
            productId = getResources().getString(R.string.OnlineProductID_MiniIRBlaster);
        }
        return productId;
    }

    /**
     * Reads the whole settings file, passes it through ByteCodec.transform and parses tag=value
     * lines with tags matched case-insensitively. Afterwards a known MAC re-derives the online
     * ids, and the ready flag forces activated on.
     */
    private void loadSettings() {
        try {
            File file = getFileStreamPath(getResources().getString(R.string.APPCONFIGNAME));
            if (file.exists()) {
                FileInputStream input = openFileInput(getResources()
                        .getString(R.string.APPCONFIGNAME));
                // The buffer is sized from available(), and a single read fills it.
                byte[] data = new byte[input.available()];
                input.read(data);

                data = ByteCodec.transform(data);
                String value = new String(data);

                if (value.length() > 0) {
                    String[] lines = value.split("\n");
                    String activitionTag = getResources().getString(R.string.ACTIVITIONTAG);
                    String registrationTag = getResources().getString(R.string.REGISTRATIONTAG);
                    String regionCodeTag = getResources().getString(R.string.REGIONCODETAG);
                    String macAddressTag = getResources().getString(R.string.MACADDRESSTAG);

                    if (lines != null) {
                        for (String s : lines) {
                            if (s != null && s.length() > 0) {
                                String[] items = s.split("=");
                                // Lines that split into anything other than two parts are skipped,
                                // so "tag=a=b" or a line with no "=" is ignored.
                                if (items != null && items.length == 2) {
                                    if (activitionTag.equalsIgnoreCase(items[0])) {
                                        try {
                                            // parseBoolean does not throw: anything but "true" in
                                            // any case gives false.
                                            activated = Boolean.parseBoolean(items[1]);
                                        } catch (Exception e) {
                                            log.logException(e);
                                        }
                                    } else if (registrationTag.equalsIgnoreCase(items[0])) {
                                        try {
                                            registered = Boolean.parseBoolean(items[1]);
                                        } catch (Exception e) {
                                            log.logException(e);
                                        }
                                    } else if (regionCodeTag.equalsIgnoreCase(items[0])) {
                                        try {
                                            // A non-numeric region throws NumberFormatException,
                                            // which is logged, and the line is skipped.
                                            QuickSetService.setRegion(Integer.parseInt(items[1]));
                                        } catch (Exception e) {
                                            log.logException(e);
                                        }
                                    } else if (macAddressTag.equalsIgnoreCase(items[0])) {
                                        try {
                                            String mac = items[1];
                                            DeviceInfo.setMacAddress(mac);
                                            log.developer(" ---- MAC Addres read from Settings: "
                                                    + mac);
                                        } catch (Exception e) {
                                            log.logException(e);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                input.close();
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            log.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            log.logException(e);
        }

        // Runs even after a read error, using a MAC from the file or one already held by
        // DeviceInfo, so the ids are derived at startup.
        if (DeviceInfo.getMacAddress() != null && DeviceInfo.getMacAddress().length() > 0) {
            QSApp.setInternalMacAddress(DeviceInfo.getMacAddress());
        }

        if (isReady()) {
            activated = true;
        }
    }

    /**
     * Fills the system-info resource format with eight values, in order: blaster firmware
     * ("UNKNOWN" when there is no blaster), model, serial, device id, display build, release, app
     * version and native revision. It returns the Base64 text, or "" if anything throws.
     */
    final String buildSystemInfo() {
        String systemInfo = "";

        try {
            IrBlasterBinder blaster = Service.getBlaster();

            String info = "UNKNOWN";
            if (blaster != null) {
                info = blaster.getBlasterFirmware();
            }

            String fmt = getResources().getString(R.string.OnlineReportSystemInfo);

            systemInfo = String.format(fmt, info, Build.MODEL,
                    DeviceInfo.getSerialNumber(), DeviceInfo.getDeviceId(), Build.DISPLAY,
                    Build.VERSION.RELEASE, Service.versionName, QSNativeLib.QSgetRev());

            log.developer("System info = " + systemInfo);

            // Base64.DEFAULT wraps its output with line breaks, so the result may span several
            // lines.
            systemInfo = Base64.encodeToString(systemInfo.getBytes(), Base64.DEFAULT);
        } catch (Exception e) {
            log.logException(e);
        }

        return systemInfo;
    }

    /**
     * Overwrites the private settings file with the activation, registration and region lines,
     * plus a MAC line only when one is known. It passes the text through ByteCodec.transform, the
     * same call loadSettings applies on reading, so both use the same tag=value format.
     */
    final void saveSettings() {
        try {
            FileOutputStream output = openFileOutput(
                    getResources().getString(R.string.APPCONFIGNAME), MODE_PRIVATE);
            StringBuilder value = new StringBuilder();

            value.append(getResources().getString(R.string.ACTIVITIONTAG)).append("=")
                    .append(activated).append("\n");
            value.append(getResources().getString(R.string.REGISTRATIONTAG)).append("=")
                    .append(registered);
            value.append("\n");
            value.append(getResources().getString(R.string.REGIONCODETAG)).append("=")
                    .append(QuickSetService.getRegion());

            String macAddress = DeviceInfo.getMacAddress();
            if (macAddress != null && macAddress.length() > 0) {
                value.append("\n");
                value.append(getResources().getString(R.string.MACADDRESSTAG)).append("=")
                        .append(macAddress);
            }

            String string = value.toString();
            byte[] data = ByteCodec.transform(string.getBytes());
            output.write(data);
            output.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            log.logException(e);
        } catch (IOException e) {
            e.printStackTrace();
            log.logException(e);
        }
    }

    /**
     * Checks whether background data is allowed and a network connection is
     * up. The result is cached for NETWORK_CHECK_INTERVAL_MS.
     */
    public static boolean checkNetworkAvailable() {
        boolean available;

        String mac = DeviceInfo.getMacAddress();
        if (mac != null && mac.length() > 0
                && (System.currentTimeMillis() - lastNetworkCheckTime) >= NETWORK_CHECK_INTERVAL_MS) {
            // The timestamp is set before querying, so a failed check also waits the full interval
            // before retrying.
            lastNetworkCheckTime = System.currentTimeMillis();

            try {
                ConnectivityManager mgr = (ConnectivityManager) getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);

                // When background data is disallowed, the result is unavailable whatever the
                // connection state.
                if (!mgr.getBackgroundDataSetting()) {
                    instance.log.developer("Not allow to access Network...");
                    available = false;
                } else {
                    NetworkInfo networkInfo = mgr.getActiveNetworkInfo();
                    if (networkInfo != null && networkInfo.isConnected()) {
                        instance.log.developer("Has Network connection...");
                        available = true;
                    } else {
                        instance.log.developer("No Network connection...");
                        available = false;
                    }
                }
            } catch (Exception ex) {
                instance.log.logException(ex);
                available = false;
            }

            networkAvailable = available;
        } else {
            available = networkAvailable;
        }

        return available;
    }

    /**
     * Creates the activation thread at most once per process. After shutdown the field stays
     * non-null, so it is never restarted.
     */
    final void startConfigThread() {
        if (configThread == null) {
            configThread = new ActivationThread(this);
            configThread.start();
        }
    }

    /**
     * Only the first manufacturer has a model list. The models come from a comma-separated
     * resource and are matched case-insensitively without trimming, so spaces after commas would
     * stop a match.
     */
    private boolean isModelSupported() {
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;

        boolean supported = false;
        if (manufacturer != null && manufacturer.length() > 0) {
            if (model != null && model.length() > 0) {
                String strMot = getResources().getString(R.string.Manufacture_Motorola);
                String strModelSupported = "";

                if (manufacturer.toLowerCase().contains(strMot)) {
                    strModelSupported = getResources().getString(R.string.MotorolaMoelsSupported);
                }

                if (strModelSupported.length() > 0) {
                    String[] arrMos = strModelSupported.split(",");
                    for (String str : arrMos) {
                        if (model.compareToIgnoreCase(str) == 0) {
                            supported = true;
                            break;
                        }
                    }
                }
            }
        }

        log.developer("Model: " + model + " is " + (supported ? "supported" : "not supported"));

        return supported;
    }

    /**
     * The handler is created in onCreate, so this must not run before then.
     */
    private void postToHandler() {
        handler.post(new QSAppRunnable(this));
    }

    // The life cycle handlers

    @Override
    public void onCreate() {
        // Must come first: loadSettings below calls static methods such as setInternalMacAddress
        // and isReady, which go through instance.
        instance = this;
        log = FileLogger.getOrCreate(this);
        log.debug("Quickset Services start...");

        // Detection must come before getProductId, which switches on DeviceInfo.manufacturer.
        detectManufacturer();
        productId = getProductId();
        activationUrl = getResources().getString(R.string.OnlineActivationURL);
        reportingUrl = getResources().getString(R.string.ReportingURL);
        // The handler is created on the thread running onCreate and must exist before
        // loadSettings, which can reach postToHandler.
        handler = new Handler();

        try {
            // Each asset is read into a buffer sized by available() and passed through
            // ByteCodec.transform. An IOException stops loading the remaining assets, leaving
            // earlier keys in place.
            InputStream stream = getAssets().open(
                    getResources().getString(R.string.PrivateKeyname));
            byte[] data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            privateKey = ByteCodec.transform(data);
            keys.add(privateKey);

            stream = getAssets().open(getResources().getString(R.string.PrivateKeyname2));
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();
            privateKey2 = ByteCodec.transform(data);
            keys.add(privateKey2);

            stream = getAssets().open(getResources().getString(R.string.PublicKeyName));
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();

            byte[] key = ByteCodec.transform(data);
            keys.add(key);

            stream = getAssets().open(getResources().getString(R.string.PublicKeyName2));
            data = new byte[stream.available()];
            stream.read(data);
            stream.close();

            key = ByteCodec.transform(data);
            keys.add(key);

        } catch (IOException e) {
            e.printStackTrace();
            log.logException(e);
        }

        // Runs after the keys and handler are ready, because a saved MAC leads straight to
        // identity setup and a handler post.
        loadSettings();

        if (!registered && !isReady()) {
            startConfigThread();
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    // Local members

    ActivationThread configThread = null;

    /**
     * The ids start as "" so the getters return empty text rather than null before a MAC arrives.
     */
    String oemId = "";
    String userId = "";
    private String vector = "";
    String productId = "";
    String activationUrl = "";
    String reportingUrl = "";

    /**
     * Defaults to true; loadSettings may replace it from the file and then forces it back on when
     * ready.
     */
    private boolean activated = true;
    boolean registered = false;

    /**
     * Minimum gap between network refreshes in checkNetworkAvailable.
     */
    private static final long NETWORK_CHECK_INTERVAL_MS = 10000; // Ten second
                                                                 // interval
    private static QSApp instance = null;
    private static boolean networkAvailable = false;
    private static long lastNetworkCheckTime = 0;

    private List keys = new ArrayList();
    private byte[] privateKey = null;
    private byte[] privateKey2 = null;

    FileLogger log = null;

    /**
     * Only set here; isReady returns this value.
     */
    private boolean ready = true;

    private Handler handler = null;

}
