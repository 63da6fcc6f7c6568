package com.elvora.control.core;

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
    private static final long oneWeekMillis = 604800000L;
    private static final long thirtyDaysMillis = 2592000000L;
    static boolean initialized = false;
    private Service service;
    private List<DeviceRecord> devices = new ArrayList<>(); 
    private final RemoteCallbackList controlCallbacks = new RemoteCallbackList();
    private final RemoteCallbackList setupReadyCallbacks = new RemoteCallbackList();
    private RemoteCallbackList discoveryCallbacks = new RemoteCallbackList();
    private Random random = new Random();
    private IrBlasterBinder blasterController = null;
    private SetupBinder driverBridge = null;    
    private QuickSetService serviceState = null;
    
    long searchTime = 0;
    long syncTime = 0;
    private long onlineSyncTime = 0;
    boolean onlineSyncRunning = false;
    Thread syncThread = null;
    boolean stopRequested = false;
    
    FileLogger logger = null;
    private Thread keepAliveThread = null;
    
    private List unlockUsers = new ArrayList();
    
    boolean ready = false;
    boolean running = false;
    Thread initThread = null;

    
    private static final int maxDeviceId = 65535;
    private static final String keyValueSeparator = "=";
    private static final long oneHourMillis = 3600000L;
    private static final String dataFileName = "data";
    private static final long tenMinutesMillis = 600000;
    private static final int connectTimeoutMillis = 30000;
    private String pendingValue = null;
    private static final int bufferSize = 2048;
    
    public DeviceManager(final Service qualifiedServiceName, final IrBlasterBinder blasterController, final QuickSetService serviceState) {
        this.service = qualifiedServiceName;
        this.blasterController = blasterController;
        this.serviceState = serviceState;
        this.logger = FileLogger.getInstance();
        this.startInit();
    }
    
    private ByteArrayOutputStream buildXml() throws IOException {
        final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream(65536);
        XmlSerializer serializer = null;
        try {
            final XmlPullParserFactory instance = XmlPullParserFactory.newInstance();
            instance.setNamespaceAware(true);
            serializer = instance.newSerializer();
        }
        catch (XmlPullParserException ex2) {
            ex2.printStackTrace();
        }
        serializer.setOutput(byteArrayOutputStream, "UTF-8");
        serializer.startDocument("UTF-8", true);
        serializer.startTag(null, "DEVICES");
        serializer.attribute(null, "VER", Service.versionName);
        serializer.attribute(null, "FILEVER", "1.0.1");
        if (this.devices.size() > 0) {
            for (final DeviceRecord deviceRecord : this.devices) {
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
    
    private void writeDevice(final DeviceRecord deviceRecord) {
        if (this.logger.getLevel() == LogLevel.DEVELOPER) {
            this.logger.developer("\t\tDevice: " + deviceRecord.name + " " + deviceRecord.brand + " " + deviceRecord.deviceType + " #" + deviceRecord.deviceId);
            if (deviceRecord.codesetIds != null) {
                StringBuilder append = new StringBuilder();
                append.append("      Keys: ");
                int n = 0;
                for (final int n2 : deviceRecord.codesetIds) {
                    append = append.append(KeyNames.nameOf(n2) + "(" + n2 + ") ");
                    if (++n >= 10) {
                        this.logger.developer("\t\t" + append.toString());
                        append = new StringBuilder();
                        n = 0;
                    }
                }
                this.logger.developer("\t\t" + append.toString());
            }
        }
    }
    
    private void parseSettings(final String s) {
        if (s == null) {
            return;
        }
        final String[] split = s.split("\r\n");
        if (split != null) {
            String anObject = "";
            String substring = "";
            for (final String s2 : split) {
                try {
                    final String[] split2 = s2.split("=");
                    if (split2.length != 2) {
                        continue;
                    }
                    this.logger.developer("Parsing settings: " + split2[0] + " - " + split2[1]);
                    if ("TIMESTAMP".equalsIgnoreCase(split2[0])) {
                        this.searchTime = Long.parseLong(split2[1]);
                        this.logger.developer("Read model search time: " + new Date(this.searchTime).toGMTString());
                    }
                    else if ("SYNC".equalsIgnoreCase(split2[0])) {
                        this.syncTime = Long.parseLong(split2[1]);
                        this.logger.developer("Read model sync time: " + new Date(this.syncTime).toGMTString());
                    }
                    else if ("ONLINESYNC".equalsIgnoreCase(split2[0])) {
                        this.onlineSyncTime = Long.parseLong(split2[1]);
                        this.logger.developer("Read online sync time: " + new Date(this.onlineSyncTime).toGMTString());
                    }
                    else if ("BLASTER".equalsIgnoreCase(split2[0])) {
                        anObject = split2[1];
                    }
                    else {
                        if (!"IP".equalsIgnoreCase(split2[0])) {
                            continue;
                        }
                        substring = split2[1];
                    }
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                    this.logger.logException(ex);
                    this.startOnlineSyncIfIdle();
                }
            }
            if (anObject != null && anObject.length() > 0) {
                this.logger.developer("DevMgr select Blaster: " + anObject + " - " + substring);
                if (!this.blasterController.selectBlasterWithIp(anObject, substring) && this.blasterController.getLocalBlaster() != null) {
                    this.blasterController.selectBlaster("LOCALIR");
                }
            }
        }
    }
    
    public static boolean isInitialized() {
        return DeviceManager.initialized;
    }
    
    private boolean hasDeviceId(final int deviceId) {
        boolean b = false;
        int n = 0;
        while (n < this.devices.size() && !(b = (deviceId == this.devices.get(n).deviceId))) {
            ++n;
        }
        return b;
    }
    
    private boolean submitOnlineReport(final String s) {
        boolean b = false;
        final String userId = QSApp.getOnlineUserId();
        final String oemId = QSApp.getOemId();
        final String reportingUrl = QSApp.getReportingUrl();
        final AuthenticateUserResponse authenticateUser = QuickSetApi.authenticateUser(QSApp.getActivationUrl(), oemId, userId);
        if (authenticateUser != null && authenticateUser.AuthenticateUserResult == 0) {
            this.logger.developer("Online Sync: authentication passed");
            final SubmitReportResponse submitReport = ReportApi.submitReport(reportingUrl, "DeviceUsage", 0, "TestReport", "TestBlasterId", s, authenticateUser.ueiRc);
            if (submitReport != null) {
                this.logger.developer("Online Sync result: " + submitReport.SubmitReportResult);
            }
            if (submitReport != null && submitReport.SubmitReportResult == 0) {
                b = true;
            }
        }
        else {
            this.logger.developer("Online Sync: authentication failed");
        }
        return b;
    }
    
    private boolean isValidConfig(final byte[] array) {
        boolean b = false;
        if (array != null && array.length > 0) {
            final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(ByteCodec.transform(array));
            try {
                final XmlPullParserFactory instance = XmlPullParserFactory.newInstance();
                instance.setNamespaceAware(false);
                final XmlPullParser pullParser = instance.newPullParser();
                pullParser.setInput((InputStream)byteArrayInputStream, "UTF-8");
                for (int n = pullParser.next(); n != 1; n = pullParser.next()) {
                    switch (n) {
                        default: {
                            break;
                        }
                        case 2: {
                            if (!pullParser.getName().equalsIgnoreCase("DEVICES")) {
                                break;
                            }
                            final String attributeValue = pullParser.getAttributeValue((String)null, "FILEVER");
                            if (attributeValue != null && attributeValue.compareToIgnoreCase("1.0.1") >= 0) {
                                b = true;
                            }
                            break;
                        }
                        case 0: {
                            break;
                        }
                    }
                }
            }
            catch (XmlPullParserException ex) {
                ex.printStackTrace();
            }
            catch (IOException ex2) {
                ex2.printStackTrace();
            }
        }
        return b;
    }
    
    private String buildSettingsText() {
        final StringBuilder sb = new StringBuilder();
        sb.append("TIMESTAMP");
        sb.append("=");
        sb.append(this.searchTime);
        sb.append("\r\n");
        sb.append("SYNC");
        sb.append("=");
        sb.append(this.syncTime);
        sb.append("\r\n");
        sb.append("ONLINESYNC");
        sb.append("=");
        sb.append(this.onlineSyncTime);
        sb.append("\r\n");
        sb.append("BLASTER");
        sb.append("=");
        sb.append(this.blasterController.getBlasterName());
        sb.append("\r\n");
        sb.append("IP");
        sb.append("=");
        sb.append(this.blasterController.getBlasterIp());
        this.logger.developer("Private data = " + sb.toString());
        return sb.toString();
    }
    
    private int getSetupState() {
        if (QuickSetService.isServiceStarted() && DeviceManager.initialized) {
            return 0;
        }
        if (!QuickSetService.isServiceStarted()) {
            return 11;
        }
        try {
            return this.driverBridge.getLastResult();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return 1;
        }
    }
    
    private byte[] encodeDevicesXml() throws IOException {
        return ByteCodec.transform(this.serializeDevices());
    }
    
    private byte[] serializeDevices() throws IOException {
        final ByteArrayOutputStream buildXml = this.buildXml();
        final byte[] byteArray = buildXml.toByteArray();
        buildXml.close();
        return byteArray;
    }
    
    final boolean isOnlineSyncDue() {
        return this.onlineSyncTime == 0L || System.currentTimeMillis() - this.onlineSyncTime > 604800000L;
    }
    
    private void saveDevicesConfig() throws IOException {
        final byte[] devicesXml = this.encodeDevicesXml();
        final FileOutputStream openFileOutput = this.service.openFileOutput(this.service.getResources().getString(R.string.DeviceConfig), 0);
        openFileOutput.write(devicesXml);
        openFileOutput.close();
    }
    
    private void onIdle() {
    }
    
    private void startKeepAlive() {
        if (this.keepAliveThread == null && !QSApp.isReady()) {
            (this.keepAliveThread = new OnlineSyncThread(this)).start();
        }
    }
    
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
    
    private void loadDevicesConfig() {
        try {
            this.logger.info("Device manager: loading config....");
            this.restoreFromExternal();
            final File fileStreamPath = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig));
            if (fileStreamPath.exists()) {
                this.logger.developer("----------- loading config...");
                try {
                    final FileInputStream openFileInput = this.service.openFileInput(this.service.getResources().getString(R.string.DeviceConfig));
                    final byte[] array = new byte[(int)fileStreamPath.length()];
                    int n = 0;
                    while (true) {
                        final int available = openFileInput.available();
                        if (available <= 0) {
                            break;
                        }
                        int b = available;
                        if (n + available > array.length) {
                            b = array.length - n;
                        }
                        n += openFileInput.read(array, n, b);
                    }
                    openFileInput.close();
                    final byte[] a = ByteCodec.transform(array);
                    final ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(a);
                    final XmlPullParserFactory instance = XmlPullParserFactory.newInstance();
                    instance.setNamespaceAware(false);
                    final XmlPullParser pullParser = instance.newPullParser();
                    pullParser.setInput((InputStream)byteArrayInputStream, "UTF-8");
                    for (int i = pullParser.next(); i != 1; i = pullParser.next()) {
                        switch (i) {
                            case 2: {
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
        catch (FileNotFoundException ex2) {
            ex2.printStackTrace();
            this.logger.logException(ex2);
            this.saveAndNotify();
        }
        catch (IOException ex3) {
            ex3.printStackTrace();
            this.logger.logException(ex3);
            this.saveAndNotify();
        }
    }
    
    private void loadSettings() {
        try {
            final File fileStreamPath = this.service.getFileStreamPath("data");
            if (fileStreamPath.exists()) {
                final FileInputStream openFileInput = this.service.openFileInput("data");
                if (openFileInput != null) {
                    final byte[] array = new byte[(int)fileStreamPath.length()];
                    int n = 0;
                    while (openFileInput.available() > 0) {
                        final int read = openFileInput.read(array, n, openFileInput.available());
                        if (read <= 0) {
                            break;
                        }
                        n += read;
                    }
                    if (array.length > 0) {
                        this.parseSettings(new String(ByteCodec.transform(array)));
                    }
                    openFileInput.close();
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
    
    private void restoreFromExternal() {
        final String string = this.service.getResources().getString(R.string.DeviceConfig);
        final File fileStreamPath = this.service.getFileStreamPath(string);
        final String externalStorageState = Environment.getExternalStorageState();
        if ("mounted".equals(externalStorageState) || "mounted_ro".equals(externalStorageState)) {
            final File file = new File(Environment.getExternalStorageDirectory() + this.service.getResources().getString(R.string.ExternalFolder) + "/" + string);
            if (file.exists()) {
                this.logger.developer("has external config..." + file.getAbsolutePath());
                int n = 1;
                if (fileStreamPath.exists()) {
                    if (file.lastModified() > fileStreamPath.lastModified()) {
                        this.logger.developer("external config is newer..." + file.getAbsolutePath());
                    }
                    else {
                        n = 0;
                    }
                }
                if (n != 0) {
                    this.logger.info("-------- loading backup...");
                    try {
                        final InputStream inputStream = new FileInputStream(file);
                        final byte[] array = new byte[inputStream.available()];
                        inputStream.read(array);
                        inputStream.close();
                        if (this.isValidConfig(array)) {
                            this.logger.developer("copying from external storage: " + file.getAbsolutePath());
                            final FileOutputStream openFileOutput = this.service.openFileOutput(string, 0);
                            openFileOutput.write(array);
                            openFileOutput.close();
                        }
                        else {
                            this.logger.developer("deleting from external storage: " + file.getAbsolutePath());
                            file.delete();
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
    
    private void backupToExternal() {
        final String string = this.service.getResources().getString(R.string.DeviceConfig);
        final String externalStorageState = Environment.getExternalStorageState();
        try {
            if (!"mounted".equals(externalStorageState)) {
                return;
            }
            final FileInputStream fileInputStream = this.service.openFileInput(string);
            try {
                final File file = new File(Environment.getExternalStorageDirectory() + this.service.getResources().getString(R.string.ExternalFolder));
                if (!file.exists()) {
                    file.mkdir();
                }
                this.logger.developer("External storage folder: " + file.getAbsolutePath());
                final File file2 = new File(file.getAbsolutePath() + "/" + string);
                final FileOutputStream fileOutputStream = new FileOutputStream(file2);
                if (fileInputStream != null) {
                    final byte[] array = new byte[2048];
                    for (int i = fileInputStream.available(); i > 0; i = fileInputStream.available()) {
                        fileOutputStream.write(array, 0, fileInputStream.read(array, 0, array.length));
                    }
                    fileInputStream.close();
                }
                fileOutputStream.close();
                this.logger.developer("Writing backup to External storage folder: " + file2.getAbsolutePath());
            }
            catch (Exception ex) {
                ex.printStackTrace();
                this.logger.logException(ex);
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            }
        }
        catch (FileNotFoundException ex2) {
            ex2.printStackTrace();
            this.logger.logException(ex2);
        }
        catch (IOException ex3) {
            ex3.printStackTrace();
            this.logger.logException(ex3);
        }
    }
    
    private void notifyDevicesChanged() {
        final int beginBroadcast = this.controlCallbacks.beginBroadcast();
        this.logger.info("notifyAllClients");
        for (int i = 0; i < beginBroadcast; ++i) {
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
        final int beginBroadcast = this.setupReadyCallbacks.beginBroadcast();
        this.logger.info("Notify AllClients services are ready...");
        final int setupState = this.getSetupState();
        for (int i = 0; i < beginBroadcast; ++i) {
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
    
    final void startSyncThread() {
        (this.syncThread = new TimeWaitThread(this)).start();
    }
    
    private void resetExpiredBlaster() {
        if (this.blasterController != null && this.blasterController.getBlasterStatus() != LockState.Locked) {
            long n = NtpClient.fetchTime();
            if (n == 0L) {
                n = System.currentTimeMillis();
            }
            if (n != 0L && n - this.searchTime >= thirtyDaysMillis) {
                this.logger.debug("+++ resetBlasterState: after 30 days");
                this.blasterController.unlockBlaster();
            }
        }
    }
    
    public int getLockStatus() {
        int n = 0;
        if (this.blasterController.getBlasterStatus() == LockState.Locked) {
            if (this.isBlasterUnlocked()) {
                if (!this.unlockBlaster()) {
                    n = -1;
                }
            }
            else {
                final long fetchTime = NtpClient.fetchTime();
                if (fetchTime == 0L || this.searchTime == 0L) {
                    n = -1;
                }
                else {
                    final long n2 = fetchTime - this.searchTime;
                    if (n2 <= 3600000L) {
                        n = 1;
                    }
                    else {
                        n = (int)Math.ceil(n2 / 3600000L);
                    }
                }
            }
        }
        else {
            this.resetExpiredBlaster();
        }
        return n;
    }
    
    public int removeDevice(final int n) {
        final DeviceRecord deviceById = this.findDeviceById(n);
        int n2;
        if (deviceById != null && this.devices.remove(deviceById)) {
            n2 = 0;
        }
        else {
            n2 = 2;
        }
        this.saveAndNotify();
        return n2;
    }
    
    public int addDevice(final DeviceRecord deviceRecord) {
        int n = 0;
        if (this.devices.size() >= 24) {
            n = 8;
        }
        else {
            if (deviceRecord.deviceId == 0) {
                // pick a random non-zero id that no stored device uses yet
                int n2;
                for (n2 = (this.random.nextInt(65535) & 0xFFFF); n2 == 0 || this.hasDeviceId(n2); n2 = (this.random.nextInt(65535) & 0xFFFF)) {}
                deviceRecord.deviceId = n2;
                this.logger.info("add new device id: " + n2);
            }
            else {
                final Iterator<DeviceRecord> iterator = this.devices.iterator();
                while (iterator.hasNext()) {
                    if (iterator.next().deviceId == deviceRecord.deviceId) {
                        return 5;
                    }
                }
            }
            this.devices.add(deviceRecord);
        }
        return n;
    }
    
    public Device getDevice(final int n) {
        if (this.devices == null || n < 0 || n >= this.devices.size()) {
            return null;
        }
        return this.devices.get(n).toDevice();
    }
    
    public Device createDevice(final String s, final String s2, final String s3, final String s4, final String s5, final String s6) {
        Device device = null;
        final DeviceRecord deviceRecord = new DeviceRecord(0, s3, s2, s5, s6, s4, null, null);
        if (this.addDevice(deviceRecord) == 0) {
            this.driverBridge.configureDevice(s, deviceRecord);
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
    
    public DeviceRecord findDeviceById(final int n) {
        if (this.devices != null) {
            for (int i = 0; i < this.devices.size(); ++i) {
                final DeviceRecord deviceRecord = this.devices.get(i);
                if (deviceRecord.deviceId == n) {
                    return deviceRecord;
                }
            }
        }
        return null;
    }
    
    public String getDevicesXmlBase64() throws IOException {
        return Base64.encodeToString(this.encodeDevicesXml(), 0);
    }
    
    public String getDeviceIp(final String s, final int n) {
        final DeviceRecord deviceById = this.findDeviceById(n);
        if (deviceById != null) {
            return deviceById.group;
        }
        return "";
    }
    
    public void startInit() {
        if (this.initThread == null) {
            DeviceManager.initialized = false;
            this.running = true;
            (this.initThread = new InitWaitThread(this)).start();
        }
    }
    
    public void notifyDiscoveryCompleted(final int n, final String[] array) {
        final int beginBroadcast = this.discoveryCallbacks.beginBroadcast();
        for (int i = 0; i < beginBroadcast; ++i) {
            try {
                ((BlasterDiscoveryCallback)this.discoveryCallbacks.getBroadcastItem(i)).discoveryCompleted(n, array);
            }
            catch (RemoteException ex) {
                ex.printStackTrace();
            }
        }
        this.discoveryCallbacks.finishBroadcast();
    }
    
    public void registerDiscoveryCallback(final BlasterDiscoveryCallback blasterDiscoveryCallback) {
        if (blasterDiscoveryCallback != null) {
            this.logger.info("Registering Blaster Discovery callback...");
            final int beginBroadcast = this.discoveryCallbacks.beginBroadcast();
            for (int i = 0; i < beginBroadcast; ++i) {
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
    
    public byte[] findDeviceData(final String anObject) {
        byte[] data = null;
        if (anObject != null && this.devices != null) {
            for (final DeviceRecord deviceRecord : this.devices) {
                if (deviceRecord.group != null && anObject.equals(deviceRecord.group)) {
                    data = deviceRecord.data;
                    break;
                }
            }
        }
        return data;
    }
    
    public Device[] getDevices() {
        Device[] array = null;
        try {
            if (this.devices != null && this.devices.size() > 0) {
                array = new Device[this.devices.size()];
                int n = 0;
                final Iterator<DeviceRecord> iterator = this.devices.iterator();
                while (iterator.hasNext()) {
                    array[n] = iterator.next().toDevice();
                    ++n;
                }
            }
            else {
                array = new Device[0];
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
        return array;
    }
    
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
    
    public boolean isBlasterUnlocked() {
        if (this.blasterController.getBlasterStatus() != LockState.Locked) {
            return false;
        }
        final long fetchTime = NtpClient.fetchTime();
        if (fetchTime != 0L && fetchTime - this.searchTime >= thirtyDaysMillis) {
            return true;
        }
        final String b = DeviceInfo.getDeviceIdentifier();
        if (this.unlockUsers.size() > 0 && b != null && b.length() > 0 && this.unlockUsers.contains(b.toLowerCase())) {
            this.logger.debug("Unlock for: " + b);
            return true;
        }
        return false;
    }
    
    public byte[] getDevicesXml() {
        byte[] data = new byte[0];
        try {
            final File fileStreamPath = this.service.getFileStreamPath(this.service.getResources().getString(R.string.DeviceConfig));
            this.logger.debug("getDevicesXml...");
            if (fileStreamPath.exists()) {
                this.logger.developer("getDevicesXml has config file...");
                final FileInputStream openFileInput = this.service.openFileInput(this.service.getResources().getString(R.string.DeviceConfig));
                final byte[] array = new byte[(int)fileStreamPath.length()];
                this.logger.developer("getDevicesXml has config file: " + fileStreamPath.length());
                int n = 0;
                while (true) {
                    final int available = openFileInput.available();
                    if (available <= 0) {
                        break;
                    }
                    int b = available;
                    if (n + available > array.length) {
                        b = array.length - n;
                    }
                    n += openFileInput.read(array, n, b);
                }
                data = ByteCodec.transform(array);
                openFileInput.close();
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
    
    public void initialize() {
        this.devices.clear();
        this.loadDevicesConfig();
        this.loadSettings();
        this.startSearchTask();
        this.ready = true;
    }
    
    public boolean unlockBlaster() {
        boolean unlockBlaster = false;
        if (this.blasterController != null && (unlockBlaster = this.blasterController.unlockBlaster())) {
            this.searchTime = 0L;
        }
        return unlockBlaster;
    }
    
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
    
    public void saveSettings() {
        try {
            final FileOutputStream openFileOutput = this.service.openFileOutput("data", 0);
            openFileOutput.write(ByteCodec.transform(this.buildSettingsText().getBytes()));
            openFileOutput.close();
        }
        catch (Exception ex) {
            ex.printStackTrace();
            this.logger.logException(ex);
        }
    }
    
    public void startOnlineSyncIfIdle() {
        if (!this.onlineSyncRunning) {
            this.onlineSyncRunning = true;
            new ModelSearchThread(this).start();
        }
    }
    
    public void unregisterAllDiscoveryCallbacks() {
        this.logger.info("Unregistering Services Ready callback...");
        final int beginBroadcast = this.discoveryCallbacks.beginBroadcast();
        for (int i = 0; i < beginBroadcast; ++i) {
            this.discoveryCallbacks.unregister((BlasterDiscoveryCallback)this.discoveryCallbacks.getBroadcastItem(i));
        }
        this.discoveryCallbacks.finishBroadcast();
    }
}
