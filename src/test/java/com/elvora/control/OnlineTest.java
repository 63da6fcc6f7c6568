/*
 * Exercises online registration, model search, the version notice, NTP time and file logging
 * against an OnlineService and an NtpServer running locally. restartWithStoredMac rewrites the
 * qsconfig settings file, reports a connected network and clears the NTP sync state, then runs
 * onCreate again so startup behaves as after a reboot. Much of the work happens on background
 * threads, so the tests poll with waitFor and read private fields such as configThread, syncThread
 * and searchTime by reflection, sometimes waking a waiting thread with notifyAll to cut its long
 * wait short. tearDown closes whatever each test opened and resets the static MAC and network
 * flag, which otherwise carry from one test into the next.
 */
package com.elvora.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Parcel;
import android.util.Base64;

import com.elvora.control.core.QSApp;
import com.elvora.device.DeviceInfo;
import com.elvora.filelog.FileLogger;
import com.elvora.quickset.ntp.NtpClient;
import com.elvora.stubs.NtpServer;
import com.elvora.stubs.OnlineService;
import com.elvora.stubs.SerialBlaster;
import com.elvora.util.NetworkUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class OnlineTest {

    private static final String MAC = "02:00:00:00:00:09";
    /**
     * One day in milliseconds; NTP server offsets and the expected search time are measured in it.
     */
    private static final long DAY = 86400000L;

    private OnlineService online;
    private NtpServer ntp;
    private SerialBlaster blaster;
    private Client client;

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.stop();
        }
        if (online != null) {
            online.close();
        }
        if (ntp != null) {
            ntp.close();
        }
        if (blaster != null) {
            blaster.close();
        }
        // These statics outlive the test's application, so they are reset to keep one test's MAC
        // and network state out of the next.
        DeviceInfo.setMacAddress("");
        ReflectionHelpers.setStaticField(QSApp.class, "networkAvailable", false);
    }

    /**
     * Starts the application again, as after a reboot, on a device that is online and has a MAC
     * stored in the application's settings.
     */
    private static QSApp restartWithStoredMac() throws Exception {
        return restartWithStoredMac(MAC);
    }

    /** With a null MAC, the settings hold none. */
    private static QSApp restartWithStoredMac(String mac) throws Exception {
        QSApp app = (QSApp) RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric reports a connected Wi-Fi network with background data on, so the
        // application's network check passes.
        shadowOf(connectivity).setBackgroundDataSetting(true);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Zeroing the last check time and the NTP sync state lets the restarted application check
        // the network and fetch the time at once, instead of being held back by an earlier run's
        // timestamps.
        ReflectionHelpers.setStaticField(QSApp.class, "lastNetworkCheckTime", 0L);
        ReflectionHelpers.setStaticField(NtpClient.class, "lastSyncMillis", 0L);
        ((AtomicBoolean) ReflectionHelpers.getStaticField(NtpClient.class, "syncInProgress")).set(false);
        // The settings file is replaced whole: with a null MAC it is left empty, otherwise it
        // holds a single MAC line.
        try (FileOutputStream out = app.openFileOutput("qsconfig", Context.MODE_PRIVATE)) {
            out.write((mac == null ? "" : "MAC=" + mac).getBytes());
        }
        app.onCreate();
        // Runs the work onCreate posted to the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    private static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls every 50 ms for at most 200 rounds, about 10 seconds, and returns quietly on
        // timeout, so the caller's next assertion is what reports a failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
    }

    private Object deviceManager() {
        // Read by reflection because the tests inspect the manager's private time and thread
        // fields.
        return ReflectionHelpers.getField(client.service, "deviceManager");
    }

    @Test
    public void aStoredMacActivatesOnline() throws Exception {
        online = new OnlineService();
        QSApp app = restartWithStoredMac();
        client = Client.provisioned();
        // Once a report has arrived, the CreateUser request that preceded it can be inspected.
        waitFor(() -> online.reports.size() > 0);
        String createUser = online.requests.get(online.methods().indexOf("CreateUser"));
        assertTrue(createUser, createUser.contains("\"userId\":\"" + QSApp.getOnlineUserId() + "\""));
        assertEquals("SystemInfo", online.reports.get(0)[0]);
        // The report's second element is Base64 text of semicolon-separated key=value pairs.
        String info = new String(Base64.decode(online.reports.get(0)[1], Base64.DEFAULT));
        assertTrue(info, info.startsWith("Firmware=UNKNOWN;") && info.contains(";Engine=stand-in 1.0"));
        // The settings are written by the configuration thread, which clears configThread when it
        // is done; reading earlier could miss REGISTERED.
        waitFor(() -> ReflectionHelpers.getField(app, "configThread") == null);
        String settings = new String(Files.readAllBytes(app.getFileStreamPath("qsconfig").toPath()));
        assertTrue(settings, settings.contains("REGISTERED=true") && settings.contains("MAC=" + MAC));
    }

    @Test
    public void withNoStoredMacTheDevicesOwnActivatesOnline() throws Exception {
        online = new OnlineService();
        QSApp app = restartWithStoredMac(null);
        blaster = SerialBlaster.start();
        client = Client.provisioned();
        waitFor(() -> online.reports.size() > 0);
        String createUser = online.requests.get(online.methods().indexOf("CreateUser"));
        assertTrue(createUser, createUser.contains("\"userId\":\"" + QSApp.getOnlineUserId() + "\""));
        waitFor(() -> ReflectionHelpers.getField(app, "configThread") == null);
        String settings = new String(Files.readAllBytes(app.getFileStreamPath("qsconfig").toPath()));
        // With no MAC stored, the settings end up holding NetworkUtils.getMacAddress() instead.
        assertTrue(settings, settings.contains("REGISTERED=true") && settings.contains("MAC=" + NetworkUtils.getMacAddress()));
        client.openSession();
        // Even after userId is cleared and the local blaster selected, getOnlineUserId must give
        // back the id the CreateUser request carried.
        ReflectionHelpers.setField(app, "userId", "");
        assertEquals(0, client.setup(41, "LOCALIR").readInt());
        assertTrue(createUser, createUser.contains("\"userId\":\"" + QSApp.getOnlineUserId() + "\""));
    }

    @Test
    public void aRefusedUserIsAskedForThreeTimesThenGivenUp() throws Exception {
        online = new OnlineService();
        online.refuseUsers = true;
        // A MAC of its own, so that only this application's CreateUser calls are counted.
        QSApp app = restartWithStoredMac("02:00:00:00:00:0A");
        String userId = "\"userId\":\"" + QSApp.getOnlineUserId() + "\"";
        // Counts only CreateUser requests carrying this application's user id, under the service's
        // lock since its request list is filled from another thread.
        java.util.function.IntSupplier mine = () -> {
            synchronized (online) {
                return (int) online.requests.stream().filter(r -> r.startsWith("CreateUser ") && r.contains(userId)).count();
            }
        };
        client = Client.provisioned();
        // Each round waits for one more CreateUser call than the last, so the three rounds see the
        // first attempt and two retries.
        for (int attempt = 1; attempt <= 3; attempt++) {
            final int calls = attempt;
            // Wakes the thread from its 30-second wait until the next CreateUser arrives.
            waitFor(() -> {
                Object thread = ReflectionHelpers.getField(app, "configThread");
                if (thread != null) {
                    synchronized (thread) {
                        thread.notifyAll();
                    }
                }
                return mine.getAsInt() >= calls;
            });
        }
        // After the third refusal the thread gives up and clears configThread, and no SystemInfo
        // report is ever sent.
        waitFor(() -> ReflectionHelpers.getField(app, "configThread") == null);
        assertNull(ReflectionHelpers.getField(app, "configThread"));
        assertEquals(3, mine.getAsInt());
        assertTrue(online.reports.isEmpty());
    }

    @Test
    public void anUnknownModelIsSearchedOnlineWithOneSignIn() throws Exception {
        online = new OnlineService();
        restartWithStoredMac();
        client = Client.provisioned();
        waitFor(() -> online.reports.size() > 0);
        client.openSession();
        client.setup(10);
        client.setup(12, 0);
        assertEquals(2, client.setup(14, 0, "UN65").readInt());
        assertEquals(1, client.setup(44, 1, "KDL55", 2, 1).readInt());
        assertEquals(1, client.setup(45, 0, "UN65H62", 2, 1, true).readInt());
        List<String> methods = online.methods();
        // Calls made at startup are removed so that only the calls these searches caused remain,
        // in order; a single AuthenticateUser shows the searches share one sign-in.
        methods.removeAll(Arrays.asList("GetSoftwareVersion", "CreateUser", "SubmitReport"));
        assertEquals(Arrays.asList("AuthenticateUser", "ModelSearchEx", "ModelSearchWithMethod", "ModelSearchByLoad"),
                methods);
        // The search method 2 passed to code 45 reaches the service in the ModelSearchByLoad
        // request.
        assertTrue(online.requests.get(online.methods().indexOf("ModelSearchByLoad")).contains("\"searchMethod\":2"));
        Parcel reply = client.setup(15, 0);
        assertEquals(1, reply.readInt());
        Device device = Device.CREATOR.createFromParcel(reply);
        // The model found online was added as a device whose codeset is T0178.
        assertEquals("T0178", client.call(IQuickSet.class, 5, "", device.Id).readString());
        // A model outside Latin-1 reaches the service as typed.
        client.setup(14, 0, "\u0422\u04125");
        assertTrue(online.requests.get(online.methods().lastIndexOf("ModelSearchEx")).contains("\u0422\u04125"));
        // With the service gone, the search finds nothing.
        online.close();
        // With the service closed, the same search that first answered 2 answers 0.
        assertEquals(0, client.setup(14, 0, "UN65").readInt());
    }

    @Test
    public void aNewerVersionIsAnnounced() throws Exception {
        online = new OnlineService();
        // The service offers a higher version code, which should raise exactly one notification.
        online.latestVersionCode = 2;
        online.latestVersionName = "2.0";
        client = Client.provisioned();
        NotificationManager manager = (NotificationManager) client.service.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> {
            // The main looper is idled on each poll because the notification is posted there.
            shadowOf(Looper.getMainLooper()).idle();
            return shadowOf(manager).size() > 0;
        });
        assertEquals(1, shadowOf(manager).size());
        assertEquals("Version 2.0 is available", shadowOf(shadowOf(manager).getNotification(1)).getContentText());
    }

    private static long fromNow(Object manager, String field) {
        // Gives how far a stored timestamp field lies from now, in milliseconds; negative means in
        // the past.
        return (long) ReflectionHelpers.getField(manager, field) - System.currentTimeMillis();
    }

    /**
     * Waits for the start's first NTP fetches, then, until the search time is fetched, wakes the
     * TimeWaitThread from its 10-minute wait whenever NtpClient's 4-second rule allows a fetch.
     */
    private static void awaitSearchTime(Object manager) throws Exception {
        // Waits until the first fetch has happened and either the search time is set or the
        // waiting syncThread exists to be woken.
        waitFor(() -> (long) ReflectionHelpers.getStaticField(NtpClient.class, "lastSyncMillis") != 0
                && (ReflectionHelpers.getField(manager, "syncThread") != null
                        || (long) ReflectionHelpers.getField(manager, "searchTime") != 0));
        Thread waiting = ReflectionHelpers.getField(manager, "syncThread");
        for (int i = 0; i < 100 && (long) ReflectionHelpers.getField(manager, "searchTime") == 0; i++) {
            long last = ReflectionHelpers.getStaticField(NtpClient.class, "lastSyncMillis");
            // Wakes the thread only when more than 4.2 s have passed since the last sync, just
            // over NtpClient's 4-second minimum, so the fetch it then makes is not refused.
            if (System.currentTimeMillis() - last > 4200) {
                synchronized (waiting) {
                    waiting.notifyAll();
                }
            }
            Thread.sleep(200);
        }
        // The NtpServer runs a day ahead, so the search time lands about one day from now, within
        // a minute.
        assertEquals(DAY, fromNow(manager, "searchTime"), 60000);
        String data = new String(Files.readAllBytes(
                ((Context) ReflectionHelpers.getField(manager, "service")).getFileStreamPath("data").toPath()));
        // The data file must begin with that same timestamp.
        assertTrue(data, data.startsWith("TIMESTAMP=" + ReflectionHelpers.getField(manager, "searchTime")));
    }

    @Test
    public void ntpTimeIsFetchedAtStartAndStored() throws Exception {
        ntp = new NtpServer(DAY);
        restartWithStoredMac();
        client = Client.provisioned();
        awaitSearchTime(deviceManager());
    }

    @Test
    public void withoutNtpTheLocalClockServesUntilTheWaitFetchesTheTime() throws Exception {
        restartWithStoredMac();
        client = Client.provisioned();
        Object manager = deviceManager();
        waitFor(() -> (long) ReflectionHelpers.getStaticField(NtpClient.class, "lastSyncMillis") != 0
                && ReflectionHelpers.getField(manager, "syncThread") != null);
        // Without an NTP server the sync time falls back to the local clock, within a minute of
        // now, while the search time stays 0.
        assertEquals(0, fromNow(manager, "syncTime"), 60000);
        assertEquals(0L, (long) ReflectionHelpers.getField(manager, "searchTime"));
        // Starting the server only now shows that the waiting thread fetches the time later on its
        // own.
        ntp = new NtpServer(DAY);
        awaitSearchTime(manager);
    }

    @Test
    public void theNtpOffsetIsAddedToTheLocalClock() throws Exception {
        ntp = new NtpServer(-3 * DAY);
        NtpClient client = new NtpClient();
        // Asks the server on loopback with a 3000 ms timeout; getTime then carries the
        // three-day-behind offset, checked to within 5 seconds.
        assertTrue(client.requestTime("127.0.0.1", 3000));
        assertEquals(-3 * DAY, client.getTime() - System.currentTimeMillis(), 5000);
    }

    @Test
    public void theFileLogRotatesAtItsSize() throws Exception {
        // Clears the singleton so a new logger starts on this test's files.
        ReflectionHelpers.setStaticField(FileLogger.class, "instance", null);
        client = Client.provisioned();
        File log = new File(client.service.getDir("log", 0), "app.log");
        // The device manager's loading line is written during startup.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("Device manager: loading config...."));
        String line = String.join("", Collections.nCopies(1000, "x"));
        // 1100 lines of 1000 characters come to about 1.1 MB, past the 1024*1024 limit, so the log
        // rotates once into app-1.log and app.log starts again smaller.
        for (int i = 0; i < 1100; i++) {
            FileLogger.getInstance().info(line);
        }
        assertTrue(new File(log.getParentFile(), "app-1.log").length() >= 1024 * 1024);
        assertTrue(log.length() < 1024 * 1024);
    }

    @Test
    public void theFileLogGoesOnWhenTheServiceIsCreatedAgain() throws Exception {
        client = Client.provisioned();
        FileLogger logger = FileLogger.getInstance();
        client.stop();
        File log = new File(client.service.getDir("log", 0), "app.log");
        long length = log.length();
        client = Client.provisioned();
        // The same logger instance is reused across service creations and keeps appending to
        // app.log.
        assertTrue(FileLogger.getInstance() == logger && log.length() > length);
    }
}
