/*
 * Keeps the control service's list of device records and stores it as an XML document, passed
 * through ByteCodec.transform, in a private app file, with a copy on external storage that is
 * restored at load time when it is newer and valid. A second private file holds key=value settings
 * in the same transformed form: the search, sync and online-sync timestamps and the selected
 * blaster's name and IP. The constructor calls startInit, which starts an InitWaitThread;
 * initialize clears and reloads devices and settings, then starts a SyncTimeThread and sets ready.
 * Changes such as removeDevice go through saveAndNotify, which rewrites the config, backs it up
 * and broadcasts devicesChanged to registered remote callbacks. Blaster lock status is worked out
 * from searchTime, network time and a list of unlock users.
 */
package com.elvora.control.core;

import android.content.Context;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Base64;

import com.elvora.device.DeviceInfo;
import com.elvora.util.codec.ByteCodec;
import com.elvora.control.BlasterDiscoveryCallback;
import com.elvora.control.Device;
import com.elvora.control.IControlCallback;
import com.elvora.control.ISetupReadyCallback;
import com.elvora.control.Service;
import com.elvora.control.StatusCodes;
import com.elvora.driver.LockState;
import com.elvora.filelog.FileLogger;
import com.elvora.filelog.LogLevel;
import com.elvora.quickset.ntp.NtpClient;
import com.elvora.quickset.online.AuthenticateUserResponse;
import com.elvora.quickset.online.QuickSetApi;
import com.elvora.quickset.online.ReportApi;
import com.elvora.quickset.online.SubmitReportResponse;
import com.elvora.quicksetsdk.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class DeviceManager
{
    /**
     * 7 days × 24 h × 3,600,000 ms = 604,800,000; isOnlineSyncDue uses it as the limit between
     * online reports.
     */
    private static final long oneWeekMillis = 604800000L;
    /**
     * 30 days × 86,400,000 ms = 2,592,000,000; resetExpiredBlaster and isBlasterUnlocked use it as
     * the age of searchTime after which the blaster is released.
     */
    private static final long thirtyDaysMillis = 2592000000L;
    /**
     * Static, so it is shared by every instance; startInit clears it, and getSetupState reports
     * SUCCESS only while it is true and the service is started.
     */
    static boolean initialized = false;
    private Service service;
    /**
     * In-memory device list; addDevice caps it at 24 entries and keeps deviceId values unique,
     * while the private config file mirrors it only after saveAndNotify.
     */
    private List<DeviceRecord> devices = new ArrayList<>(); 
    /**
     * Holds IControlCallback clients that notifyDevicesChanged calls after every save.
     */
    private final RemoteCallbackList controlCallbacks = new RemoteCallbackList();
    /**
     * Holds ISetupReadyCallback clients that are told the value of getSetupState.
     */
    private final RemoteCallbackList setupReadyCallbacks = new RemoteCallbackList();
    /**
     * Holds BlasterDiscoveryCallback clients; registerDiscoveryCallback empties it before adding,
     * so that path leaves at most one listener.
     */
    private RemoteCallbackList discoveryCallbacks = new RemoteCallbackList();
    /**
     * Source of the random ids that addDevice gives to records that arrive with deviceId 0.
     */
    private Random random = new Random();
    private IrBlasterBinder blasterController = null;
    private SetupBinder driverBridge = null;    
    private QuickSetService serviceState = null;
    
    /**
     * Epoch milliseconds read from and written to the settings file as TIMESTAMP; 0 means unset,
     * which makes getLockStatus return -1 and lets the 30-day checks pass at once.
     */
    long searchTime = 0;
    long syncTime = 0;
    /**
     * Time of the last report that submitted successfully, saved as ONLINESYNC; 0 means no report
     * has been sent yet.
     */
    private long onlineSyncTime = 0;
    /**
     * Guard shared by runOnlineSync and startOnlineSyncIfIdle so that a second sync is not started
     * while one is flagged as running.
     */
    boolean onlineSyncRunning = false;
    Thread syncThread = null;
    /**
     * Set by shutdown just before it interrupts syncThread.
     */
    boolean stopRequested = false;
    
    FileLogger logger = null;
    private Thread keepAliveThread = null;
    
    /**
     * isBlasterUnlocked looks up the lowercased device identifier here, so an entry matches only
     * if it is stored in lowercase.
     */
    private List unlockUsers = new ArrayList();
    
    /**
     * Set at the end of initialize; registerSetupReadyCallback notifies a new client at once only
     * when this is true.
     */
    boolean ready = false;
    boolean running = false;
    Thread initThread = null;

    
    /**
     * Bound for Random.nextInt, which gives 0..65534; the & 0xFFFF mask leaves those values
     * unchanged and addDevice rejects 0, so generated ids fall in 1..65534.
     */
    private static final int maxDeviceId = 65535;
    /**
     * Separator between key and value on each CRLF-separated settings line.
     */
    private static final String keyValueSeparator = "=";
    static final long oneHourMillis = 3600000L;
    /**
     * Name of the private settings file read by loadSettings and written by saveSettings.
     */
    private static final String dataFileName = "data";
    static final long tenMinutesMillis = 600000;
    private static final int connectTimeoutMillis = 30000;
    private String pendingValue = null;
    /**
     * Chunk size used by backupToExternal when it copies the private config to external storage.
     */
    private static final int bufferSize = 2048;
    
    /**
     * Collaborators are stored before startInit runs, because the init thread it starts works on
     * this object and needs them in place.
     */
    public DeviceManager(final Service service, final IrBlasterBinder blasterController, final QuickSetService serviceState) {
        this.service = service;
        this.blasterController = blasterController;
        this.serviceState = serviceState;
        this.logger = FileLogger.getInstance();
        this.startInit();
    }
    
    /**
     * Builds the DEVICES root with VER and FILEVER attributes and one element per record; if a
     * record reports a write failure the loop stops, so later devices are left out while the root
     * is still closed. The buffer starts at 64 KiB and grows as needed.
     */
    private ByteArrayOutputStream buildXml() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(65536);
        XmlSerializer serializer = null;
        try {
            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            serializer = factory.newSerializer();
        }
        catch (XmlPullParserException ex) {
            ex.printStackTrace();
        }
        serializer.setOutput(byteArrayOutputStream, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "DEVICES");
        serializer.attribute(null, "VER", Service.versionName);
        // restoreFromExternal passes a backup to isValidConfig, which accepts it only if this
        // attribute compares at least "1.0.1" as a case-insensitive string.
        serializer.attribute(null, "FILEVER", "1.0.1");
        if (this.devices.size() > 0) {
            for (final DeviceRecord deviceRecord : this.devices) {
                // Only logs the record, and only at DEVELOPER level; the serialized output comes
                // from writeXml on the next line.
                this.writeDevice(deviceRecord);
                if (!deviceRecord.writeXml(serializer)) {
                    this.logger.error("Failed to write device: " + deviceRecord.name);
                    break;
                }
            }
        }
        serializer.endTag(null, "DEVICES");
        serializer.endDocument();
        return byteArrayOutputStream;
    }
    
    /**
     * Logs a record's fields and its key ids ten per log line. With 23 ids it logs 10 (after the
     * "Keys:" prefix), 10, then 3; with exactly 20, the last call logs an empty builder.
     */
    private void writeDevice(final DeviceRecord deviceRecord) {
        if (this.logger.getLevel() == LogLevel.DEVELOPER) {
            this.logger.developer("\t\tDevice: " + deviceRecord.name + " " + deviceRecord.brand + " " + deviceRecord.deviceType + " #" + deviceRecord.deviceId);
            if (deviceRecord.codesetIds != null) {
                StringBuilder keys = new StringBuilder();
                keys.append("      Keys: ");
                int count = 0;
                for (final int keyId : deviceRecord.codesetIds) {
                    keys = keys.append(KeyNames.nameOf(keyId) + "(" + keyId + ") ");
                    if (++count >= 10) {
                        this.logger.developer("\t\t" + keys.toString());
                        keys = new StringBuilder();
                        count = 0;
                    }
                }
                this.logger.developer("\t\t" + keys.toString());
            }
        }
    }
    
    /**
     * Reads the text written by buildSettingsText. Each CRLF line is split on "="; a line that
     * doesn't give exactly two parts is skipped. For example "BLASTER=" splits to one part, since
     * String.split drops trailing empty strings, and "A=b=c" gives three. A number that fails to
     * parse is logged, triggers startOnlineSyncIfIdle, and parsing goes on with the next line.
     */
    private void parseSettings(final String text) {
        if (text == null) {
            return;
        }
        final String[] lines = text.split("\r\n");
        if (lines != null) {
            String blasterName = "";
            String blasterIp = "";
            for (final String line : lines) {
                try {
                    final String[] pair = line.split(keyValueSeparator);
                    if (pair.length != 2) {
                        continue;
                    }
                    this.logger.developer("Parsing settings: " + pair[0] + " - " + pair[1]);
                    if ("TIMESTAMP".equalsIgnoreCase(pair[0])) {
                        this.searchTime = Long.parseLong(pair[1]);
                        this.logger.developer("Read model search time: " + new Date(this.searchTime).toGMTString());
                    }
                    else if ("SYNC".equalsIgnoreCase(pair[0])) {
                        this.syncTime = Long.parseLong(pair[1]);
                        this.logger.developer("Read model sync time: " + new Date(this.syncTime).toGMTString());
                    }
                    else if ("ONLINESYNC".equalsIgnoreCase(pair[0])) {
                        this.onlineSyncTime = Long.parseLong(pair[1]);
                        this.logger.developer("Read online sync time: " + new Date(this.onlineSyncTime).toGMTString());
                    }
                    else if ("BLASTER".equalsIgnoreCase(pair[0])) {
                        blasterName = pair[1];
                    }
                    else {
                        // Keys other than the five known ones are ignored.
                        if (!"IP".equalsIgnoreCase(pair[0])) {
                            continue;
                        }
                        blasterIp = pair[1];
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.logger.logException(ex);
                    this.startOnlineSyncIfIdle();
                }
            }
            // The blaster is picked only after all lines are read, so BLASTER and IP may appear in
            // any order; if selecting by name and IP fails and a local blaster exists, "LOCALIR"
            // is selected instead.
            if (blasterName != null && blasterName.length() > 0) {
                this.logger.developer("DevMgr select Blaster: " + blasterName + " - " + blasterIp);
                if (!this.blasterController.selectBlasterWithIp(blasterName, blasterIp) && this.blasterController.getLocalBlaster() != null) {
                    this.blasterController.selectBlaster("LOCALIR");
                }
            }
        }
    }
    
    public static boolean isInitialized() {
        return DeviceManager.initialized;
    }
    
    /**
     * Linear scan that assigns found inside the loop condition, so it stops at the first record
     * with a matching id.
     */
    private boolean hasDeviceId(final int deviceId) {
        boolean found = false;
        int index = 0;
        while (index < this.devices.size() && !(found = (deviceId == this.devices.get(index).deviceId))) {
            ++index;
        }
        return found;
    }
    
    /**
     * Authenticates with the activation URL, OEM id and online user id; a result of 0 counts as
     * success. The report then goes to the reporting URL with fixed type and name strings and the
     * ueiRc value from the authentication reply. Returns true only when the submit result is 0;
     * authentication or submit failure gives false.
     */
    private boolean submitOnlineReport(final String report) {
        boolean sent = false;
        final String userId = QSApp.getOnlineUserId();
        final String oemId = QSApp.getOemId();
        final String reportingUrl = QSApp.getReportingUrl();
        final AuthenticateUserResponse authenticateUser = QuickSetApi.authenticateUser(QSApp.getActivationUrl(), oemId, userId);
        if (authenticateUser != null && authenticateUser.AuthenticateUserResult == 0) {
            this.logger.developer("Online Sync: authentication passed");
            final SubmitReportResponse submitReport = ReportApi.submitReport(reportingUrl, "DeviceUsage", 0, "TestReport", "TestBlasterId", report, authenticateUser.ueiRc);
            if (submitReport != null) {
                this.logger.developer("Online Sync result: " + submitReport.SubmitReportResult);
            }
            if (submitReport != null && submitReport.SubmitReportResult == 0) {
                sent = true;
            }
        }
        else {
            this.logger.developer("Online Sync: authentication failed");
        }
        return sent;
    }
    
    /**
     * Transforms the bytes back to XML and returns true if any DEVICES start tag carries a FILEVER
     * of at least "1.0.1" by case-insensitive string order, so "1.0.2" passes and "1.0.0" fails. A
     * parse error stops the scan but keeps any true already found; null or empty input gives
     * false.
     */
    private boolean isValidConfig(final byte[] data) {
        boolean valid = false;
        if (data != null && data.length > 0) {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ByteCodec.transform(data));
            try {
                final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                factory.setNamespaceAware(false);
                final XmlPullParser pullParser = factory.newPullParser();
                pullParser.setInput(byteArrayInputStream, "UTF-8");
                for (int event = pullParser.next(); event != XmlPullParser.END_DOCUMENT; event = pullParser.next()) {
                    switch (event) {
                        default: {
                            break;
                        }
                        case XmlPullParser.START_TAG: {
                            if (!pullParser.getName().equalsIgnoreCase("DEVICES")) {
                                break;
                            }
                            final String attributeValue = pullParser.getAttributeValue(null, "FILEVER");
                            if (attributeValue != null && attributeValue.compareToIgnoreCase("1.0.1") >= 0) {
                                valid = true;
                            }
                            break;
                        }
                        case XmlPullParser.START_DOCUMENT: {
                            break;
                        }
                    }
                }
            }
            catch (XmlPullParserException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        return valid;
    }
    
    /**
     * Writes the five settings as KEY=value lines joined by CRLF, with no CRLF after IP, in the
     * form parseSettings splits. Example:
     * "TIMESTAMP=0\r\nSYNC=0\r\nONLINESYNC=0\r\nBLASTER=...\r\nIP=...".
     */
    private String buildSettingsText() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TIMESTAMP");
        sb.append(keyValueSeparator);
        sb.append(this.searchTime);
        sb.append("\r\n");
        sb.append("SYNC");
        sb.append(keyValueSeparator);
        sb.append(this.syncTime);
        sb.append("\r\n");
        sb.append("ONLINESYNC");
        sb.append(keyValueSeparator);
        sb.append(this.onlineSyncTime);
        sb.append("\r\n");
        sb.append("BLASTER");
        sb.append(keyValueSeparator);
        sb.append(this.blasterController.getBlasterName());
        sb.append("\r\n");
        sb.append("IP");
        sb.append(keyValueSeparator);
        sb.append(this.blasterController.getBlasterIp());
        this.logger.developer("Private data = " + sb.toString());
        return sb.toString();
    }
    
    /**
     * Returns SUCCESS when the service is started and the static flag is set, and DATABASE_ERROR
     * when the service isn't started. Otherwise it asks the driver bridge for its last result; any
     * exception there, including a bridge that was never set, maps to ERROR.
     */
    private int getSetupState() {
        if (QuickSetService.isServiceStarted() && DeviceManager.initialized) {
            return StatusCodes.SUCCESS;
        }
        if (!QuickSetService.isServiceStarted()) {
            return StatusCodes.DATABASE_ERROR;
        }
        try {
            return this.driverBridge.getLastResult();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return StatusCodes.ERROR;
        }
    }
    
    /**
     * Gives the same transformed bytes that saveDevicesConfig writes to disk and that
     * getDevicesXmlBase64 encodes for the online report.
     */
    private byte[] encodeDevicesXml() throws IOException {
        return ByteCodec.transform(this.serializeDevices());
    }
    
    private byte[] serializeDevices() throws IOException {
        final ByteArrayOutputStream buildXml = this.buildXml();
        final byte[] byteArray = buildXml.toByteArray();
        buildXml.close();
        return byteArray;
    }
    
    /**
     * Due when no report has succeeded yet or the last one is more than a week old. Example: 8
     * days ago is 691,200,000 ms, which is above 604,800,000, so it is due.
     */
    final boolean isOnlineSyncDue() {
        return this.onlineSyncTime == 0L || System.currentTimeMillis() - this.onlineSyncTime > oneWeekMillis;
    }
    
    /**
     * MODE_PRIVATE replaces the whole file, so the stored config always equals the current list,
     * including an empty one.
     */
    private void saveDevicesConfig() throws IOException {
        final byte[] devicesXml = this.encodeDevicesXml();
        final FileOutputStream out = this.service.openFileOutput(this.service.getResources().getString(R.string.DeviceConfig), Context.MODE_PRIVATE);
        out.write(devicesXml);
        out.close();
    }
    
    private void onIdle() {
    }
    
    /**
     * Starts at most one keep-alive thread, and only while QSApp reports it is not ready.
     */
    private void startKeepAlive() {
        if (this.keepAliveThread == null && !QSApp.isReady()) {
            (this.keepAliveThread = new OnlineSyncThread(this)).start();
        }
    }
    
    /**
     * Returns at once if the flag is already set. The timestamp moves forward only after a
     * successful report, so isOnlineSyncDue stays true after network or server failures. The flag
     * is cleared on both the normal and the exception path.
     */
    final void runOnlineSync() {
        try {
            this.logger.developer("Online Sync started");
            if (this.onlineSyncRunning) {
                return;
            }
            this.onlineSyncRunning = true;
            if (QSApp.checkNetworkAvailable()) {
                if (this.submitOnlineReport(this.getDevicesXmlBase64())) {
                    this.onlineSyncTime = System.currentTimeMillis();
                    this.logger.developer("Online Sync: report sent");
                }
                else {
                    this.logger.developer("Online Sync: report not sent");
                }
            }
            else {
                this.logger.developer("Online Sync failed: no internet connection");
            }
            this.onlineSyncRunning = false;
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.onlineSyncRunning = false;
            this.logger.logException(ex);
        }
    }
    
    /**
     * Runs restoreFromExternal first, so a newer valid backup replaces the private file before it
     * is read. It then transforms and parses the file, and each "D" start tag becomes a
     * DeviceRecord that is added only if readXml returns true. Records are appended, so the caller
     * clears the list first. After a parse or I/O error, saveAndNotify rewrites the file from the
     * records read so far.
     */
    private void loadDevicesConfig() {
        try {
            this.logger.info("Device manager: loading config....");
            this.restoreFromExternal();
            final File configFile = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig));
            if (configFile.exists()) {
                this.logger.developer("----------- loading config...");
                try {
                    final FileInputStream in = this.service.openFileInput(this.service.getResources().getString(R.string.DeviceConfig));
                    // The buffer is sized from the file length, and the loop caps each read at the
                    // space left, so reads never pass the array's end.
                    final byte[] array = new byte[(int)configFile.length()];
                    int offset = 0;
                    while (true) {
                        final int count = in.available();
                        if (count <= 0) {
                            break;
                        }
                        int length = count;
                        if (offset + count > array.length) {
                            length = array.length - offset;
                        }
                        offset += in.read(array, offset, length);
                    }
                    in.close();
                    final byte[] xml = ByteCodec.transform(array);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(xml);
                    final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
                    factory.setNamespaceAware(false);
                    final XmlPullParser pullParser = factory.newPullParser();
                    pullParser.setInput(byteArrayInputStream, "UTF-8");
                    for (int event = pullParser.next(); event != XmlPullParser.END_DOCUMENT; event = pullParser.next()) {
                        switch (event) {
                            case XmlPullParser.START_TAG: {
                                if (!pullParser.getName().equalsIgnoreCase("D")) {
                                    break;
                                }
                                final DeviceRecord deviceRecord = new DeviceRecord();
                                if (deviceRecord.readXml(pullParser)) {
                                    this.devices.add(deviceRecord);
                                    this.logger.info("----------- adding device: " + deviceRecord.name);
                                    break;
                                }
                                break;
                            }
                            default: {}
                        }
                    }
                    byteArrayInputStream.close();
                }
                catch (XmlPullParserException ex) {
                    ex.printStackTrace();
                    this.logger.logException(ex);
                    this.saveAndNotify();
                }
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
            this.saveAndNotify();
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
            this.saveAndNotify();
        }
    }
    
    /**
     * When there is no settings file it starts an online sync instead; otherwise it reads the
     * file, transforms it and hands the text to parseSettings, skipping the parse when the file is
     * empty.
     */
    private void loadSettings() {
        try {
            final File settingsFile = this.service.getFileStreamPath(dataFileName);
            if (settingsFile.exists()) {
                final FileInputStream in = this.service.openFileInput(dataFileName);
                if (in != null) {
                    final byte[] array = new byte[(int)settingsFile.length()];
                    int offset = 0;
                    while (in.available() > 0) {
                        final int read = in.read(array, offset, in.available());
                        if (read <= 0) {
                            break;
                        }
                        offset += read;
                    }
                    if (array.length > 0) {
                        this.parseSettings(new String(ByteCodec.transform(array)));
                    }
                    in.close();
                }
            }
            else {
                this.startOnlineSyncIfIdle();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }
    
    /**
     * Works when external storage is mounted read-write or read-only. The backup is the file of
     * the same name under the ExternalFolder resource path. It is copied into private storage only
     * when no private copy exists or the backup's lastModified is later, and only if isValidConfig
     * accepts it; a rejected backup is deleted.
     */
    private void restoreFromExternal() {
        final String configName = this.service.getResources().getString(R.string.DeviceConfig);
        final File configFile = this.service.getFileStreamPath(configName);
        final String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState)) {
            final File backup = new File(Environment.getExternalStorageDirectory() + this.service.getResources().getString(R.string.ExternalFolder) + "/" + configName);
            if (backup.exists()) {
                this.logger.developer("has external config..." + backup.getAbsolutePath());
                boolean copy = true;
                if (configFile.exists()) {
                    if (backup.lastModified() > configFile.lastModified()) {
                        this.logger.developer("external config is newer..." + backup.getAbsolutePath());
                    }
                    else {
                        copy = false;
                    }
                }
                if (copy) {
                    this.logger.info("-------- loading backup...");
                    try {
                        final InputStream inputStream = new FileInputStream(backup);
                        final byte[] array = new byte[inputStream.available()];
                        inputStream.read(array);
                        inputStream.close();
                        if (this.isValidConfig(array)) {
                            this.logger.developer("copying from external storage: " + backup.getAbsolutePath());
                            final FileOutputStream out = this.service.openFileOutput(configName, Context.MODE_PRIVATE);
                            out.write(array);
                            out.close();
                        }
                        else {
                            this.logger.developer("deleting from external storage: " + backup.getAbsolutePath());
                            backup.delete();
                        }
                    }
                    catch (IOException ex) {
                        ex.printStackTrace();
                        this.logger.logException(ex);
                    }
                }
            }
        }
    }
    
    /**
     * Needs external storage mounted read-write. It creates the backup folder with mkdir, which
     * makes one level only, then copies the private config in 2048-byte chunks. A missing private
     * file raises FileNotFoundException, which is logged.
     */
    private void backupToExternal() {
        final String configName = this.service.getResources().getString(R.string.DeviceConfig);
        final String externalStorageState = Environment.getExternalStorageState();
        try {
            if (!"mounted".equals(externalStorageState)) {
                return;
            }
            final FileInputStream in = this.service.openFileInput(configName);
            try {
                final File folder = new File(Environment.getExternalStorageDirectory() + this.service.getResources().getString(R.string.ExternalFolder));
                if (!folder.exists()) {
                    folder.mkdir();
                }
                this.logger.developer("External storage folder: " + folder.getAbsolutePath());
                final File backup = new File(folder.getAbsolutePath() + "/" + configName);
                final FileOutputStream out = new FileOutputStream(backup);
                if (in != null) {
                    final byte[] array = new byte[bufferSize];
                    for (int i = in.available(); i > 0; i = in.available()) {
                        out.write(array, 0, in.read(array, 0, array.length));
                    }
                    in.close();
                }
                out.close();
                this.logger.developer("Writing backup to External storage folder: " + backup.getAbsolutePath());
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
                if (in != null) {
                    in.close();
                }
            }
        }
        catch (FileNotFoundException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        catch (IOException ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }
    
    /**
     * beginBroadcast and finishBroadcast must be paired on a RemoteCallbackList; a RemoteException
     * from one client is logged and the loop goes on to the others.
     */
    private void notifyDevicesChanged() {
        final int count = this.controlCallbacks.beginBroadcast();
        this.logger.info("notifyAllClients");
        for (int i = 0; i < count; ++i) {
            try {
                ((IControlCallback)this.controlCallbacks.getBroadcastItem(i)).devicesChanged();
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
            }
        }
        this.controlCallbacks.finishBroadcast();
    }
    
    final void notifySetupReady() {
        final int count = this.setupReadyCallbacks.beginBroadcast();
        this.logger.info("Notify AllClients services are ready...");
        // Worked out once before the loop, so every client gets the same state value.
        final int setupState = this.getSetupState();
        for (int i = 0; i < count; ++i) {
            try {
                ((ISetupReadyCallback)this.setupReadyCallbacks.getBroadcastItem(i)).QSSetupIsReady(setupState);
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
            }
        }
        this.setupReadyCallbacks.finishBroadcast();
    }
    
    private void startSearchTask() {
        new SyncTimeThread(this).start();
    }
    
    /**
     * The thread is kept in a field so shutdown can set stopRequested and interrupt it.
     */
    final void startSyncThread() {
        (this.syncThread = new TimeWaitThread(this)).start();
    }
    
    /**
     * Runs only when the blaster isn't Locked. It takes network time, or the device clock if that
     * returns 0, and unlocks once 30 days have passed since searchTime. Because searchTime 0 means
     * unset, any real clock value passes the check.
     */
    private void resetExpiredBlaster() {
        if (this.blasterController != null && this.blasterController.getBlasterStatus() != LockState.Locked) {
            long now = NtpClient.fetchTime();
            if (now == 0L) {
                now = System.currentTimeMillis();
            }
            if (now != 0L && now - this.searchTime >= thirtyDaysMillis) {
                this.logger.debug("+++ resetBlasterState: after 30 days");
                this.blasterController.unlockBlaster();
            }
        }
    }
    
    /**
     * Returns 0 when the blaster isn't locked, or when it is locked but unlocking is allowed and
     * succeeds. It returns -1 when that unlock fails or when network time or searchTime is 0, and
     * 1 within the first hour. After that it returns elapsed/3,600,000 in integer division, so
     * 9,000,000 ms (2.5 h) gives 2.
     */
    public int getLockStatus() {
        int status = 0;
        if (this.blasterController.getBlasterStatus() == LockState.Locked) {
            if (this.isBlasterUnlocked()) {
                if (!this.unlockBlaster()) {
                    status = -1;
                }
            }
            else {
                final long now = NtpClient.fetchTime();
                if (now == 0L || this.searchTime == 0L) {
                    status = -1;
                }
                else {
                    final long elapsed = now - this.searchTime;
                    if (elapsed <= oneHourMillis) {
                        status = 1;
                    }
                    else {
                        status = (int)Math.ceil(elapsed / oneHourMillis);
                    }
                }
            }
        }
        else {
            this.resetExpiredBlaster();
        }
        return status;
    }
    
    /**
     * Saves and notifies clients even when no device matched, so NOT_FOUND still rewrites the
     * config.
     */
    public int removeDevice(final int deviceId) {
        final DeviceRecord device = this.findDeviceById(deviceId);
        int result;
        if (device != null && this.devices.remove(device)) {
            result = StatusCodes.SUCCESS;
        }
        else {
            result = StatusCodes.NOT_FOUND;
        }
        this.saveAndNotify();
        return result;
    }
    
    /**
     * Rejects the 25th device with MAX_DEVICES_REACHED. A record with id 0 gets a random unused
     * id; a non-zero id already in the list gives DUPLICATE and the record is not added. Nothing
     * is saved here, so callers must call saveAndNotify to keep the change.
     */
    public int addDevice(final DeviceRecord deviceRecord) {
        int result = StatusCodes.SUCCESS;
        if (this.devices.size() >= 24) {
            result = StatusCodes.MAX_DEVICES_REACHED;
        }
        else {
            if (deviceRecord.deviceId == 0) {
                // pick a random non-zero id that no stored device uses yet
                int deviceId;
                for (deviceId = (this.random.nextInt(maxDeviceId) & 0xFFFF); deviceId == 0 || this.hasDeviceId(deviceId); deviceId = (this.random.nextInt(maxDeviceId) & 0xFFFF)) {}
                deviceRecord.deviceId = deviceId;
                this.logger.info("add new device id: " + deviceId);
            }
            else {
                final Iterator<DeviceRecord> iterator = this.devices.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().deviceId == deviceRecord.deviceId) {
                        return StatusCodes.DUPLICATE;
                    }
                }
            }
            this.devices.add(deviceRecord);
        }
        return result;
    }
    
    /**
     * Returns null for an index out of range instead of throwing.
     */
    public Device getDevice(final int index) {
        if (this.devices == null || index < 0 || index >= this.devices.size()) {
            return null;
        }
        return this.devices.get(index).toDevice();
    }
    
    /**
     * Passes id 0 so addDevice assigns a fresh id. The driver bridge is set up with the key only
     * when the add returns 0, and null comes back otherwise; the list isn't saved here.
     */
    public Device createDevice(final String key, final String deviceType, final String name, final String group, final String brand, final String model) {
        Device device = null;
        final DeviceRecord deviceRecord = new DeviceRecord(0, name, deviceType, brand, model, group, null, null);
        if (this.addDevice(deviceRecord) == 0) {
            this.driverBridge.configureDevice(key, deviceRecord);
            device = deviceRecord.toDevice();
        }
        return device;
    }
    
    public Service getService() {
        return this.service;
    }
    
    public SetupBinder getDriverBridge() {
        return this.driverBridge;
    }
    
    /**
     * Returns the first record with this id, or null if none has it.
     */
    public DeviceRecord findDeviceById(final int deviceId) {
        if (this.devices != null) {
            for (int i = 0; i < this.devices.size(); ++i) {
                final DeviceRecord deviceRecord = this.devices.get(i);
                if (deviceRecord.deviceId == deviceId) {
                    return deviceRecord;
                }
            }
        }
        return null;
    }
    
    /**
     * Base64.DEFAULT inserts line breaks into the output; this string is what runOnlineSync
     * submits as the report body.
     */
    public String getDevicesXmlBase64() throws IOException {
        return Base64.encodeToString(this.encodeDevicesXml(), Base64.DEFAULT);
    }
    
    /**
     * Looks the device up by id and returns its group field, or an empty string when no record has
     * that id.
     */
    public String getDeviceCodeset(final String deviceName, final int deviceId) {
        final DeviceRecord device = this.findDeviceById(deviceId);
        if (device != null) {
            return device.group;
        }
        return "";
    }
    
    /**
     * Does nothing while an init thread already exists, so only one init runs per instance; it
     * clears the shared initialized flag before the thread starts.
     */
    public void startInit() {
        if (this.initThread == null) {
            DeviceManager.initialized = false;
            this.running = true;
            (this.initThread = new InitWaitThread(this)).start();
        }
    }
    
    public void notifyDiscoveryCompleted(final int discoverySourceType, final String[] names) {
        final int count = this.discoveryCallbacks.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            try {
                ((BlasterDiscoveryCallback)this.discoveryCallbacks.getBroadcastItem(i)).discoveryCompleted(discoverySourceType, names);
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        this.discoveryCallbacks.finishBroadcast();
    }
    
    /**
     * Unregisters every current discovery listener before adding the new one, so each call
     * replaces the previous listener.
     */
    public void registerDiscoveryCallback(final BlasterDiscoveryCallback blasterDiscoveryCallback) {
        if (blasterDiscoveryCallback != null) {
            this.logger.info("Registering Blaster Discovery callback...");
            final int count = this.discoveryCallbacks.beginBroadcast();
            for (int i = 0; i < count; ++i) {
                this.discoveryCallbacks.unregister((BlasterDiscoveryCallback)this.discoveryCallbacks.getBroadcastItem(i));
            }
            this.discoveryCallbacks.finishBroadcast();
            this.discoveryCallbacks.register(blasterDiscoveryCallback);
        }
    }
    
    public void registerControlCallback(final IControlCallback controlCallback) {
        if (controlCallback != null) {
            this.logger.info("Registering callback...");
            this.controlCallbacks.register(controlCallback);
        }
    }
    
    /**
     * A client that registers after the service started and initialize set ready is notified at
     * once, so it doesn't miss the broadcast that already went out.
     */
    public void registerSetupReadyCallback(final ISetupReadyCallback setupReadyCallback) {
        if (setupReadyCallback == null) {
            return;
        }
        this.logger.info("Registering Services Ready callback...");
        this.setupReadyCallbacks.register(setupReadyCallback);
        if (QuickSetService.isServiceStarted() && this.ready) {
            try {
                this.logger.info("Notify client services are ready...");
                setupReadyCallback.QSSetupIsReady(this.getSetupState());
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    public void setDriverBridge(final SetupBinder driverBridge) {
        this.driverBridge = driverBridge;
    }
    
    public byte[] getEmptyData() {
        return new byte[0];
    }
    
    /**
     * Returns the data array of the first record whose group equals the given group, or null when
     * none matches or group is null.
     */
    public byte[] findDeviceData(final String group) {
        byte[] data = null;
        if (group != null && this.devices != null) {
            for (final DeviceRecord deviceRecord : this.devices) {
                if (deviceRecord.group != null && group.equals(deviceRecord.group)) {
                    data = deviceRecord.data;
                    break;
                }
            }
        }
        return data;
    }
    
    /**
     * Gives an empty array when there are no devices, and null only if building the array throws.
     */
    public Device[] getDevices() {
        Device[] result = null;
        try {
            if (this.devices != null && this.devices.size() > 0) {
                result = new Device[this.devices.size()];
                int index = 0;
                final Iterator<DeviceRecord> iterator = this.devices.iterator();
                while (iterator.hasNext()) {
                    result[index] = iterator.next().toDevice();
                    ++index;
                }
            }
            else {
                result = new Device[0];
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        return result;
    }
    
    /**
     * Unlike getDevices, returns null rather than an empty array when the list is empty.
     */
    public DeviceRecord[] getDeviceEntries() {
        DeviceRecord[] array = null;
        if (this.devices != null && this.devices.size() > 0) {
            array = new DeviceRecord[this.devices.size()];
            this.devices.toArray(array);
        }
        return array;
    }
    
    public int getDeviceCount() {
        if (this.devices != null) {
            return this.devices.size();
        }
        return 0;
    }
    
    /**
     * Kills all three callback lists, then stops the threads; stopRequested is set before the
     * interrupt.
     */
    public void shutdown() {
        this.controlCallbacks.kill();
        this.setupReadyCallbacks.kill();
        this.discoveryCallbacks.kill();
        this.running = false;
        try {
            if (this.syncThread != null) {
                this.stopRequested = true;
                this.syncThread.interrupt();
                this.syncThread = null;
            }
            if (this.keepAliveThread != null) {
                this.keepAliveThread.interrupt();
                this.keepAliveThread = null;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }
    
    public void unregisterControlCallback(final IControlCallback controlCallback) {
        if (controlCallback != null) {
            this.controlCallbacks.unregister(controlCallback);
        }
    }
    
    public void unregisterSetupReadyCallback(final ISetupReadyCallback setupReadyCallback) {
        if (setupReadyCallback == null) {
            return;
        }
        this.logger.info("Unregistering Services Ready callback...");
        this.setupReadyCallbacks.unregister(setupReadyCallback);
    }
    
    /**
     * Allows unlock only while the blaster is Locked. It passes when network time shows 30 days
     * since searchTime; unlike resetExpiredBlaster there is no device-clock fallback, so a network
     * time of 0 skips this check. It also passes when the lowercased device identifier is in
     * unlockUsers.
     */
    public boolean isBlasterUnlocked() {
        if (this.blasterController.getBlasterStatus() != LockState.Locked) {
            return false;
        }
        final long now = NtpClient.fetchTime();
        if (now != 0L && now - this.searchTime >= thirtyDaysMillis) {
            return true;
        }
        final String identifier = DeviceInfo.getDeviceIdentifier();
        if (this.unlockUsers.size() > 0 && identifier != null && identifier.length() > 0 && this.unlockUsers.contains(identifier.toLowerCase())) {
            this.logger.debug("Unlock for: " + identifier);
            return true;
        }
        return false;
    }
    
    /**
     * Reads the private config and returns its transformed bytes; gives an empty array when the
     * file is missing or reading fails.
     */
    public byte[] getDevicesXml() {
        byte[] data = new byte[0];
        try {
            final File configFile = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig));
            this.logger.debug("getDevicesXml...");
            if (configFile.exists()) {
                this.logger.developer("getDevicesXml has config file...");
                final FileInputStream in = this.service.openFileInput(this.service.getResources().getString(R.string.DeviceConfig));
                final byte[] array = new byte[(int)configFile.length()];
                this.logger.developer("getDevicesXml has config file: " + configFile.length());
                int offset = 0;
                while (true) {
                    final int count = in.available();
                    if (count <= 0) {
                        break;
                    }
                    int length = count;
                    if (offset + count > array.length) {
                        length = array.length - offset;
                    }
                    offset += in.read(array, offset, length);
                }
                data = ByteCodec.transform(array);
                in.close();
                this.logger.developer("getDevicesXml has config file done");
                return data;
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        return data;
    }
    
    /**
     * Clearing first stops a repeat call from duplicating records. Devices load before settings,
     * and ready is set only after the search thread has started.
     */
    public void initialize() {
        this.devices.clear();
        this.loadDevicesConfig();
        this.loadSettings();
        this.startSearchTask();
        this.ready = true;
    }
    
    /**
     * searchTime goes back to 0 only after a successful unlock; it is not written to disk until
     * saveSettings runs.
     */
    public boolean unlockBlaster() {
        boolean unlocked = false;
        if (this.blasterController != null && (unlocked = this.blasterController.unlockBlaster())) {
            this.searchTime = 0L;
        }
        return unlocked;
    }
    
    /**
     * The external backup is written only when devices exist, so an empty list never replaces a
     * good backup; clients are notified even when saving fails.
     */
    public void saveAndNotify() {
        try {
            this.saveDevicesConfig();
            if (this.devices.size() > 0) {
                this.backupToExternal();
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        this.notifyDevicesChanged();
    }
    
    /**
     * Writes buildSettingsText, turned into bytes with the platform's default charset and
     * transformed, over the private settings file.
     */
    public void saveSettings() {
        try {
            final FileOutputStream out = this.service.openFileOutput(dataFileName, Context.MODE_PRIVATE);
            out.write(ByteCodec.transform(this.buildSettingsText().getBytes()));
            out.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }
    
    /**
     * Sets the flag before starting the thread, so a second call made meanwhile doesn't start
     * another one.
     */
    public void startOnlineSyncIfIdle() {
        if (!this.onlineSyncRunning) {
            this.onlineSyncRunning = true;
            new ModelSearchThread(this).start();
        }
    }
    
    /**
     * Unregisters every discovery listener inside one broadcast pass.
     */
    public void unregisterAllDiscoveryCallbacks() {
        this.logger.info("Unregistering Services Ready callback...");
        final int count = this.discoveryCallbacks.beginBroadcast();
        for (int i = 0; i < count; ++i) {
            this.discoveryCallbacks.unregister((BlasterDiscoveryCallback)this.discoveryCallbacks.getBroadcastItem(i));
        }
        this.discoveryCallbacks.finishBroadcast();
    }
}
