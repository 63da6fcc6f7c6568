/*
 * Drives the setup binder through the Client helper by raw transaction codes and asserts the reply
 * values: key activation, regions, versions, session tokens, device types and brands, codeset
 * counts, test keys reaching the serial blaster, XML, the device list, background clean-up and
 * ready callbacks. Tests begin with start, or with Client.shipped in one case, which sets the
 * blaster, client and token fields that the helpers and tearDown share. Transaction 22 reads back
 * a status left by the call before it, so several tests check a refusal through lastResult right
 * after the refused call.
 */
package com.elvora.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.elvora.stubs.SerialBlaster;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetupBinderTest {

    /**
     * Stays null after start(false), which is why tearDown checks it before closing.
     */
    private SerialBlaster blaster;
    private Client client;
    /**
     * Session token from openSession; transactions 24, 10 and 42 take it as their first argument,
     * and token + 1 serves as a token that was never issued.
     */
    private long token;

    private void start(boolean withBlaster) throws Exception {
        blaster = withBlaster ? SerialBlaster.start() : null;
        client = Client.provisioned();
        token = client.openSession();
    }

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.stop();
        }
        if (blaster != null) {
            blaster.close();
        }
    }

    private Parcel setup(int code, Object... args) throws Exception {
        return client.setup(code, args);
    }

    /**
     * Reads transaction 22's int, e.g. 10 right after transaction 1 refused a key, 6 after a wrong
     * token.
     */
    private int lastResult() throws Exception {
        return client.call(ISetup.class, 22).readInt();
    }

    /** Device types, then the brands of the first type (TV). */
    private void chooseTv() throws Exception {
        setup(10);
        setup(12, 0);
    }

    @Test
    public void activateAcceptsTheProvisionedKeyOnly() throws Exception {
        start(false);
        // Transaction 1 answers 1 only for the client's own key text; another key gives 0 and
        // leaves status 10 behind.
        assertEquals(1, client.call(ISetup.class, 1, Client.KEY_TEXT).readInt());
        assertEquals(0, client.call(ISetup.class, 1, "87654321").readInt());
        assertEquals(10, lastResult());
    }

    @Test
    public void theDatabaseStartsForRegionsOneToSix() throws Exception {
        start(false);
        // Transaction 2 answers 0 when it accepts a region, and transaction 3 then returns it:
        // region 2 gives 2, then 7 is answered with 1, and region 1 accepted afterwards makes
        // transaction 3 return 1.
        assertEquals(0, client.call(ISetup.class, 2, 2).readInt());
        assertEquals(2, client.call(ISetup.class, 3).readInt());
        assertEquals(1, client.call(ISetup.class, 2, 7).readInt());
        assertEquals(0, client.call(ISetup.class, 2, 1).readInt());
        assertEquals(1, client.call(ISetup.class, 3).readInt());
    }

    @Test
    public void versionsAndNames() throws Exception {
        // The blaster is started here because the name from transaction 7 is asserted alongside
        // the version string of 5 and the version number of 6.
        start(true);
        assertEquals("1.0", client.call(ISetup.class, 5).readString());
        assertEquals(1, client.call(ISetup.class, 6).readInt());
        assertEquals("ELVORA-IR 1.0", client.call(ISetup.class, 7).readString());
        assertEquals("LOCALIR", setup(42).readString());
    }

    @Test
    public void sessionAndRegistrationRules() throws Exception {
        start(false);
        // Token rules traced: the issued token gives 0 from transaction 24, token + 1 gives 6, and
        // the same wrong token makes transaction 10 return an empty array with status 6. A right
        // token with a wrong key makes transaction 42 return an empty string with status 10, so
        // token faults and key faults leave different statuses.
        assertEquals(1, client.call(ISetup.class, 23).readInt());
        assertEquals(0, client.call(ISetup.class, 24, token).readInt());
        assertEquals(6, client.call(ISetup.class, 24, token + 1).readInt());
        assertEquals(6, lastResult());
        assertEquals(0, client.call(ISetup.class, 10, token + 1, Client.KEY_TEXT).createStringArray().length);
        assertEquals(6, lastResult());
        assertEquals("", client.call(ISetup.class, 42, token, "87654321").readString());
        assertEquals(10, lastResult());
    }

    @Test
    public void withoutAKeyTheSetupIsNotReady() throws Exception {
        // No session is opened here: the long from transaction 4 is passed straight to 24, which
        // answers 9, and region 1 is answered with 1 where a provisioned client gets 0.
        client = Client.shipped();
        assertEquals(9, client.call(ISetup.class, 24, client.call(ISetup.class, 4).readLong()).readInt());
        assertEquals(1, client.call(ISetup.class, 2, 1).readInt());
    }

    @Test
    public void typesCategoriesAndBrands() throws Exception {
        start(false);
        // Transaction 10 lists nine device types, and 12 with index 0 then gives the three brands
        // asserted. After transaction 28 has listed the four categories, 12 with index 1 gives the
        // four brands shown.
        assertEquals(9, setup(10).createStringArray().length);
        assertArrayEquals(new String[] {"Samsung", "Sony", "LG"}, setup(12, 0).createStringArray());
        assertArrayEquals(new String[] {"TV", "STB", "Audio", "AirCon"}, setup(28).createStringArray());
        assertArrayEquals(new String[] {"Cisco", "DirecTV", "Motorola", "Roku"}, setup(12, 1).createStringArray());
    }

    @Test
    public void codesetCountsByBrandAndByModel() throws Exception {
        start(true);
        chooseTv();
        // After the TV brands, transaction 13 counts three codesets for brand 0 and 14 counts two
        // for the model text UN55D. Transactions 44 and 45 take extra arguments and answer 1 and
        // 2, and a model text that matches nothing gives 0.
        assertEquals(3, setup(13, 0).readInt());
        assertEquals(2, setup(14, 0, "UN55D").readInt());
        assertEquals(1, setup(44, 1, "XBR55", 1, 1).readInt());
        assertEquals(2, setup(45, 2, "42LK4", 1, 1, true).readInt());
        assertEquals(0, setup(14, 0, "Zenith").readInt());
    }

    @Test
    public void categoryModeCountsTheBrandsCodesetsOverItsTypes() throws Exception {
        start(true);
        setup(28);
        setup(12, 1);
        // Same counting call, but reached from the category list of transaction 28 instead of the
        // type list; it answers 2 with status 0.
        assertEquals(2, setup(14, 2, "DCX3").readInt());
        assertEquals(0, lastResult());
    }

    @Test
    public void aLockedBlasterRefusesTheModelSearch() throws Exception {
        start(true);
        // The lock is set before the brand is chosen; the memory then adds its 0x80 lock bit to
        // every reply status, and the model search answers 0 with status 16.
        blaster.memory.lock();
        chooseTv();
        setup(13, 0);
        setup(18, 0);
        assertEquals(0, setup(14, 0, "UN55D").readInt());
        assertEquals(16, lastResult());
    }

    @Test
    public void testKeysLoadTheCodesetAndReachTheBlaster() throws Exception {
        start(true);
        chooseTv();
        setup(13, 0);
        // Listing the test keys downloads codeset T0812 to the blaster. Transaction 19 with index
        // 1 (Mute in this list) goes out as key id 8 of T0812, while transaction 30 with key 5
        // goes out through T0178, so the sent list, as IrBlasterBinderTest.sent renders it, holds
        // both in that order.
        assertArrayEquals(new String[] {"Power", "Mute", "Volume +", "Channel +"}, setup(18, 0).createStringArray());
        assertEquals(Arrays.asList(IrBlasterBinderTest.code("T0812")), blaster.memory.codes());
        assertEquals(0, setup(19, 1).readInt());
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, setup(29, 2).createIntArray());
        assertEquals(0, setup(30, 5).readInt());
        assertEquals(Arrays.asList("T0812:8:0", "T0178:5:0"), IrBlasterBinderTest.sent(blaster.memory));
    }

    @Test
    public void testKeysOfACodesetWithoutATailAreOnlyItsOwn() throws Exception {
        start(true);
        setup(10);
        setup(12, 2);
        setup(13, 1);
        // Brand 2's codeset 1 lists only Power, so index 1 is past the list: transaction 19
        // answers 2 and nothing reaches the blaster.
        assertArrayEquals(new String[] {"Power"}, setup(18, 0).createStringArray());
        assertEquals(2, setup(19, 1).readInt());
        assertEquals(0, blaster.memory.sent().size());
    }

    @Test
    public void codesetsAsXmlAndTheBrandXml() throws Exception {
        start(true);
        chooseTv();
        setup(13, 2);
        // Transaction 25's XML is checked for the two codesets of brand 0 with their key names;
        // transaction 31 then gives no bytes and leaves status 2.
        String xml = setup(25).readString();
        assertTrue(xml, xml.contains("<Codes Count=\"2\"><Code Index=\"0\" Keys=\"Power\" /><Code Index=\"1\" Keys=\"Power,Volume +,Channel +\" />"));
        assertEquals(0, setup(31).createByteArray().length);
        assertEquals(2, lastResult());
    }

    @Test
    public void devicesAreAddedRenamedListedAndDeleted() throws Exception {
        start(true);
        chooseTv();
        setup(13, 0);
        // A device reply is a status int of 1 followed by the parcelled Device, so the int has to
        // be read before createFromParcel.
        Parcel reply = setup(15, 1);
        assertEquals(1, reply.readInt());
        Device first = Device.CREATOR.createFromParcel(reply);
        assertEquals("Samsung - TV", first.Name);
        reply = setup(16, 2, "Bedroom");
        reply.readInt();
        Device second = Device.CREATOR.createFromParcel(reply);
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, second.Keys);
        // Transaction 46 adds a device from brand, model and codeset text; codeset T9999 is
        // answered with 0 and no device.
        reply = setup(46, "Sony", "KDL40EX500", "", "T0810");
        reply.readInt();
        assertEquals("Sony - TV", Device.CREATOR.createFromParcel(reply).Name);
        assertEquals(0, setup(46, "Sony", "X", "", "T9999").readInt());

        // Renaming the second device answers 0, id 1 with Nowhere answers 2, and three devices
        // exist before the first is deleted. After the delete the list from transaction 8 holds
        // two, led by the renamed one, and deleting the same id again gives 2.
        assertEquals(0, setup(17, second.Id, "Guest room").readInt());
        assertEquals(2, setup(17, 1, "Nowhere").readInt());
        assertEquals(3, client.call(ISetup.class, 11).readInt());
        assertEquals(0, setup(9, first.Id).readInt());
        Parcel list = client.call(ISetup.class, 8, Client.KEY_TEXT);
        Device[] devices = list.createTypedArray(Device.CREATOR);
        assertEquals(2, devices.length);
        assertEquals("Guest room", devices[0].Name);
        assertEquals(2, setup(9, first.Id).readInt());
    }

    @Test
    public void blasterStatusAndBackgroundCleanUp() throws Exception {
        start(true);
        // Transaction 20 answers 0 before any device exists. The sleeps give the background work
        // time: a codeset T0060 downloaded directly through the blaster binder is gone 1.5 s after
        // transaction 21, while T0812, the codeset of the added device, stays.
        assertEquals(0, setup(20).readInt());
        chooseTv();
        setup(13, 0);
        setup(15, 0);
        Thread.sleep(1500);
        client.call(IBlaster.class, 5, "T0060", new byte[] {0, 1});
        assertEquals(2, blaster.memory.codes().size());
        assertEquals(0, setup(21).readInt());
        Thread.sleep(1500);
        assertEquals(Arrays.asList(IrBlasterBinderTest.code("T0812")), blaster.memory.codes());
    }

    @Test
    public void readyCallbacksHearTheSetupStateUntilUnregistered() throws Exception {
        start(false);
        List<Integer> heard = new ArrayList<>();
        ISetupReadyCallback$Stub callback = new ISetupReadyCallback$Stub() {
            @Override
            public void QSSetupIsReady(int status) {
                heard.add(status);
            }
        };
        // Registering through transaction 26 delivers status 0 before the call returns, since the
        // list is checked at once.
        client.call(ISetup.class, 26, callback);
        assertEquals(Arrays.asList(0), heard);
        client.call(ISetup.class, 2, 1);
        // Polls for the second status for at most 100 × 50 ms = 5 s, because it arrives after the
        // region change returns.
        for (int i = 0; i < 100 && heard.size() < 2; i++) {
            Thread.sleep(50);
        }
        assertEquals(Arrays.asList(0, 0), heard);
        // After transaction 27 unregisters the callback, a further region change within 500 ms
        // adds nothing to the list.
        client.call(ISetup.class, 27, callback);
        client.call(ISetup.class, 2, 1);
        Thread.sleep(500);
        assertEquals(2, heard.size());
    }
}
