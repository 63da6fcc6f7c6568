/*
 * Runs the map-driven key walk against a running serial blaster. Before every test, setUp opens a
 * provisioned session and picks device type 0 and brand 0 through transactions 10 and 12; tests
 * start a walk with transaction 33, fetch the key to try with 35, and report each try through
 * fireAndReport. The codesets named in the sent list show which codeset each try went through.
 */
package com.elvora.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.os.Parcel;

import com.elvora.stubs.SerialBlaster;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SetupMapTest {

    private SerialBlaster blaster;
    private Client client;

    @Before
    public void setUp() throws Exception {
        blaster = SerialBlaster.start();
        client = Client.provisioned();
        client.openSession();
        setup(10);
        setup(12, 0);
    }

    @After
    public void tearDown() throws Exception {
        client.stop();
        blaster.close();
    }

    private Parcel setup(int code, Object... args) throws Exception {
        return client.setup(code, args);
    }

    /**
     * Map of key id to key name for the key the walk wants tried next; it reads as null once the
     * walk has ended.
     */
    private Map<?, ?> test(Parcel reply) {
        return reply.readHashMap(getClass().getClassLoader());
    }

    /** Fires the test's key, releases it, and reports whether the device reacted. */
    private int fireAndReport(int key, boolean worked) throws Exception {
        assertEquals(0, setup(30, key).readInt());
        client.call(IBlaster.class, 3);
        // Transaction 30 fires the key, IBlaster transaction 3 releases it, and transaction 34's
        // int is the walk's answer to the report.
        return setup(34, worked).readInt();
    }

    @Test
    public void mapsAreFoundByBrandAndType() throws Exception {
        // Transaction 32 answers 1 for brands 0 and 1 and 0 for brand 2.
        assertEquals(1, setup(32, 0).readInt());
        assertEquals(1, setup(32, 1).readInt());
        assertEquals(0, setup(32, 2).readInt());
    }

    @Test
    public void aWalkEndsInAMatchThatIsAdded() throws Exception {
        // Worked walk: it starts on Power of T0812, a success answers 2 and moves on to Volume +.
        // A failure also answers 2 but asks for Volume + again, and the next try goes through
        // T0060, where a success answers 7, the same value transaction 38 returns.
        assertEquals(Collections.singletonMap(1, "Power"), test(setup(33, 0, 0, 0)));
        assertEquals(Arrays.asList(IrBlasterBinderTest.code("T0812")), blaster.memory.codes());
        assertEquals(2, fireAndReport(1, true));
        assertEquals(Collections.singletonMap(6, "Volume +"), test(setup(35)));
        assertEquals(2, fireAndReport(6, false));
        assertEquals(Collections.singletonMap(6, "Volume +"), test(setup(35)));
        assertEquals(7, fireAndReport(6, true));
        assertEquals(7, setup(38).readInt());
        assertEquals(Arrays.asList("T0812:1:0", "T0812:6:0", "T0060:6:0"), IrBlasterBinderTest.sent(blaster.memory));

        // The walk's result is saved as a device: the control binder then counts one device, and
        // QuickSet transaction 5 names T0060 as its codeset.
        Parcel reply = setup(37, "Living room");
        assertEquals(1, reply.readInt());
        Device device = Device.CREATOR.createFromParcel(reply);
        assertEquals("Living room", device.Name);
        assertEquals(1, client.call(IControl.class, 9).readInt());
        assertEquals("T0060", client.call(IQuickSet.class, 5, "", device.Id).readString());
        assertEquals(0, setup(36).readInt());
    }

    @Test
    public void aWalkWithoutAHitFails() throws Exception {
        // With brand 1, failures on Power go through T0810 and then T1651; the second one ends the
        // walk with 3, no next key and status 1.
        setup(33, 1, 0, 0);
        assertEquals(1, fireAndReport(1, false));
        assertEquals(Collections.singletonMap(1, "Power"), test(setup(35)));
        assertEquals(3, fireAndReport(1, false));
        assertNull(test(setup(35)));
        assertEquals(1, client.call(ISetup.class, 22).readInt());
        assertEquals(Arrays.asList("T0810:1:0", "T1651:1:0"), IrBlasterBinderTest.sent(blaster.memory));
    }

    @Test
    public void theMaximumTestsEndTheWalk() throws Exception {
        // With the third start argument set to 1 a single failure answers 4; with the second set
        // to 1 a single success answers 6.
        setup(33, 0, 0, 1);
        assertEquals(4, fireAndReport(1, false));
        setup(33, 0, 1, 0);
        assertEquals(6, fireAndReport(1, true));
    }

    @Test
    public void aPressDuringAWalkSendsTheTestedKey() throws Exception {
        // Once the walk has moved to key 6, pressing test key index 0 with transaction 19 sends
        // key 6 of T0812 as the second entry in the sent list.
        setup(13, 0);
        setup(18, 0);
        setup(33, 0, 0, 0);
        fireAndReport(1, true);
        setup(35);
        assertEquals(0, setup(19, 0).readInt());
        assertEquals("T0812:6:0", IrBlasterBinderTest.sent(blaster.memory).get(1));
    }
}
