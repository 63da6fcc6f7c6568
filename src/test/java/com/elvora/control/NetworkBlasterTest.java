/*
 * Drives the blaster discovery and selection codes of the service through Client, against a
 * SerialBlaster and NetworkBlaster objects listening on loopback addresses. start() opens the
 * blasters first, then a provisioned Client with a session; tearDown stops the client before
 * closing every entry in standIns. discover() blocks on a latch until the callback reports, so
 * each test sees a finished discovery before it selects. Selection is checked by which
 * NetworkBlaster's memory receives the sent codes, including after the client is created again.
 */
package com.elvora.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.elvora.control.core.QSApp;
import com.elvora.stubs.NetworkBlaster;
import com.elvora.stubs.SerialBlaster;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkBlasterTest {

    private static final String FIRST = "02:00:00:00:00:02";
    private static final String SECOND = "02:00:00:00:00:03";

    /**
     * Holds every opened blaster in start order, with the serial one first when it was started, so
     * tearDown can close them all and network() can index the network ones.
     */
    private final List<AutoCloseable> standIns = new ArrayList<>();
    private Client client;

    private void start(boolean serial, String... uuids) throws Exception {
        if (serial) {
            standIns.add(SerialBlaster.start());
        }
        for (int i = 0; i < uuids.length; i++) {
            standIns.add(new NetworkBlaster("127.0.0." + (i + 2), uuids[i], "Hashi"));
        }
        client = Client.provisioned();
        client.openSession();
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.stop();
        }
        for (AutoCloseable standIn : standIns) {
            standIn.close();
        }
    }

    private NetworkBlaster network(int index) {
        // Counts back from the end of standIns, so it relies on two network blasters being the
        // last two entries: with serial plus two, size 3 gives entry 1 for network(0); without
        // serial, size 2 gives entry 0.
        return (NetworkBlaster) standIns.get(standIns.size() - 2 + index);
    }

    /** Runs discovery (39) and returns what the callback heard: the status, then the names. */
    private List<Object> discover() throws Exception {
        List<Object> heard = new ArrayList<>();
        CountDownLatch done = new CountDownLatch(1);
        BlasterDiscoveryCallback$Stub callback = new BlasterDiscoveryCallback$Stub() {
            @Override
            public void discoveryCompleted(int status, String[] names) {
                heard.add(status);
                heard.addAll(Arrays.asList(names));
                done.countDown();
            }
        };
        // The reply only acknowledges the start with 0; the names come later through the callback,
        // which is why the latch is then awaited for up to 10 seconds.
        assertEquals(0, client.setup(39, callback).readInt());
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return heard;
    }

    private int select(String name) throws Exception {
        // Returns the reply's status int; the tests expect 0 for a name heard in discovery and 1
        // for one that was not.
        return client.setup(41, name).readInt();
    }

    @Test
    public void discoveryListsTheLocalBlasterFirstThenTheNetworkOnes() throws Exception {
        start(true, FIRST, SECOND);
        List<Object> heard = discover();
        // The local blaster comes first, but the network ones may answer in any order, so those
        // two are compared as sets.
        assertEquals(Arrays.asList(0, "LOCALIR"), heard.subList(0, 2));
        assertEquals(new HashSet<>(Arrays.asList(FIRST, SECOND)), new HashSet<>(heard.subList(2, 4)));
        assertEquals(new HashSet<>(Arrays.asList(FIRST, SECOND)), new HashSet<>(Arrays.asList(
                client.setup(43).createStringArray())));
        // The search message the first network blaster received must carry the platform field.
        assertTrue(network(0).searches.get(0).contains("Platform:Android"));
    }

    @Test
    public void discoveryWithNoBlasterFindsNone() throws Exception {
        start(false);
        // With nothing listening, the callback gets status 2 and no names.
        assertEquals(Arrays.asList(2), discover());
        assertEquals(0, client.setup(43).createStringArray().length);
    }

    @Test
    public void resetStopsARunningDiscovery() throws Exception {
        start(false, FIRST);
        // With no discovery running, code 40 answers 1; while one runs it answers 0, and the next
        // call answers 1 again, showing the first call ended it.
        assertEquals(1, client.setup(40).readInt());
        client.setup(39, new BlasterDiscoveryCallback$Stub() {
            @Override
            public void discoveryCompleted(int status, String[] names) {
            }
        });
        // Gives the discovery time to start before it is stopped.
        Thread.sleep(500);
        assertEquals(0, client.setup(40).readInt());
        assertEquals(1, client.setup(40).readInt());
    }

    @Test
    public void aSelectedBlasterGetsTheKeysAndIsSelectedAgainAfterARestart() throws Exception {
        start(false, FIRST, SECOND);
        discover();
        assertEquals(0, select(SECOND));
        // The selected blaster's name comes back with a "NEVO " prefix.
        assertEquals("NEVO " + SECOND, client.call(ISetup.class, 7).readString());
        assertTrue(QSApp.getOnlineUserId().length() > 0);
        // The platform's mini blaster: its own database and online ids.
        assertEquals(Arrays.asList("1003", "2003"),
                Arrays.asList(QSApp.getOemId(), ReflectionHelpers.getField(QSApp.getContext(), "productId")));
        client.setup(10);
        assertArrayEquals(new String[] {"Vizio", "Samsung"}, client.setup(12, 0).createStringArray());

        Parcel reply = client.call(IQuickSet.class, 4, Client.KEY_TEXT, "TV", "Den", "T0812", "Samsung");
        reply.readInt();
        // The device's Id is needed to send a key to it through IControl.
        int den = Device.CREATOR.createFromParcel(reply).Id;
        assertEquals(0, client.call(IControl.class, 2, 1, den, 4).readInt());
        assertEquals(0, client.call(IBlaster.class, 2, "T0812", 5).readInt());
        // Both the IControl key and the direct IBlaster code reached the second network blaster,
        // the one selected, and nothing reached the first.
        assertEquals(Arrays.asList("T0812:4:128", "T0812:5:128"), IrBlasterBinderTest.sent(network(1).memory));
        assertEquals(0, network(0).memory.sent().size());

        client.stop();
        client = Client.provisioned();
        // Gives the recreated service time to find the stored blaster and select it again.
        Thread.sleep(1500);
        assertEquals("NEVO " + SECOND, client.call(ISetup.class, 7).readString());
        assertEquals(0, client.call(IControl.class, 2, 1, den, 6).readInt());
        // One more code on the same blaster, three in all, shows the selection outlived the
        // restart.
        assertEquals(3, network(1).memory.sent().size());
    }

    @Test
    public void anUnknownNameIsNotSelected() throws Exception {
        start(false, FIRST);
        discover();
        assertEquals(1, select("02:00:00:00:00:99"));
    }
}
