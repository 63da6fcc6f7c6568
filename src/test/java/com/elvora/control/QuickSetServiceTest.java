/*
 * Calls the service's IQuickSet and IControl binder codes through Client and checks the replies
 * against the database a provisioned client starts with. Each test builds its own Client:
 * provisioned() gives one holding KEY_TEXT, which the queries need, while shipped() gives one for
 * which the engine stays stopped. Several tests stop and recreate the client to show that devices
 * and state outlast a restart, and tearDown stops whichever client is left. The last test reaches
 * the private buildConfigBlock by reflection and decodes it with BufferCipher to check its padding
 * and checksum.
 */
package com.elvora.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.os.Parcel;

import com.elvora.control.core.QSApp;
import com.elvora.control.core.QuickSetService;
import com.elvora.quickset.ntp.BufferCipher;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class QuickSetServiceTest {

    private Client client;

    @After
    public void tearDown() {
        if (client != null) {
            client.stop();
        }
    }

    @Test
    public void activateAcceptsTheProvisionedKeyOnly() throws Exception {
        client = Client.provisioned();
        // Code 1 answers 1 for the provisioned key and 0 for any other.
        assertEquals(1, client.call(IQuickSet.class, 1, Client.KEY_TEXT).readInt());
        assertEquals(0, client.call(IQuickSet.class, 1, "87654321").readInt());
    }

    @Test
    public void isStartedAndGetVersion() throws Exception {
        client = Client.provisioned();
        assertEquals(1, client.call(IQuickSet.class, 2).readInt());
        // Code 3 replies with the same id QSApp reports as the online user id.
        assertEquals(QSApp.getOnlineUserId(), client.call(IQuickSet.class, 3).readString());
    }

    @Test
    public void queriesWalkTypesBrandsModelsAndCodesets() throws Exception {
        client = Client.provisioned();
        assertArrayEquals(new String[] {"TV", "Cable, IPTV", "DVD", "Satellite/DSS", "Video Accessory",
                "Receiver, Misc Audio", "Amplifier", "CD", "Home Control"},
                client.call(IQuickSet.class, 6, Client.KEY_TEXT).createStringArray());
        assertArrayEquals(new String[] {"Samsung", "Sony", "LG"},
                client.call(IQuickSet.class, 7, "TV", "", Client.KEY_TEXT).createStringArray());
        assertArrayEquals(new String[] {"UN55D6000", "UN40C5000"},
                client.call(IQuickSet.class, 8, 0, "UN", Client.KEY_TEXT).createStringArray());
        assertArrayEquals(new String[] {"T0812"},
                client.call(IQuickSet.class, 9, 1, Client.KEY_TEXT).createStringArray());
        assertArrayEquals(new String[] {"T0812", "T0060", "T0178"},
                client.call(IQuickSet.class, 10, 0, Client.KEY_TEXT).createStringArray());
        assertEquals(0, client.call(IQuickSet.class, 7, "TV", "Zenith", Client.KEY_TEXT)
                .createStringArray().length);
    }

    @Test
    public void fuzzyValuesFollowTheThreshold() throws Exception {
        client = Client.provisioned();
        assertEquals(QuickSetService.FUZZY_THRESHOLD_DEFAULT,
                client.call(IQuickSet.class, 12, QuickSetService.FUZZY_THRESHOLD_DEFAULT, Client.KEY_TEXT).readInt());
        client.call(IQuickSet.class, 7, "TV", "", Client.KEY_TEXT);
        // At the default threshold "UN55X" matches one model, scored 80; lowering the threshold to
        // 40 lets a second match in, and code 11 then returns both scores, 80 and 40.
        assertEquals(1, client.call(IQuickSet.class, 8, 0, "UN55X", Client.KEY_TEXT).createStringArray().length);
        assertArrayEquals(new int[] {80}, client.call(IQuickSet.class, 11, 1, Client.KEY_TEXT).createIntArray());
        assertEquals(40, client.call(IQuickSet.class, 12, 40, Client.KEY_TEXT).readInt());
        assertEquals(2, client.call(IQuickSet.class, 8, 0, "UN55X", Client.KEY_TEXT).createStringArray().length);
        assertArrayEquals(new int[] {80, 40}, client.call(IQuickSet.class, 11, 2, Client.KEY_TEXT).createIntArray());
    }

    @Test
    public void codesetBinaryByNameAndNullForAnUnknownName() throws Exception {
        client = Client.provisioned();
        assertArrayEquals(new byte[] {0, 1, 4, 5, 6, 7},
                client.call(IQuickSet.class, 13, Client.KEY_TEXT, "T0060").createByteArray());
        // An unknown codeset name gives a null byte array rather than an empty one.
        assertNull(client.call(IQuickSet.class, 13, Client.KEY_TEXT, "T9999").createByteArray());
    }

    @Test
    public void addedDevicesAreSavedBackedUpToldAndReloaded() throws Exception {
        // External storage is reported mounted so the backup under elvora/devices can be written.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        client = Client.provisioned();
        List<String> told = new ArrayList<>();
        client.call(IControl.class, 11, new IControlCallback$Stub() {
            @Override
            public void devicesChanged() {
                told.add("changed");
            }
        });

        Parcel reply = client.call(IQuickSet.class, 4, Client.KEY_TEXT, "TV", "Living room", "T0812", "Samsung");
        assertEquals(1, reply.readInt());
        Device tv = Device.CREATOR.createFromParcel(reply);
        assertEquals("Living room", tv.Name);
        reply = client.call(IQuickSet.class, 14, Client.KEY_TEXT, "DVD", "Player", "Y0490", "Panasonic", "DMPBD65");
        assertEquals(1, reply.readInt());
        assertEquals("DMPBD65", Device.CREATOR.createFromParcel(reply).Model);
        // Each added device fired devicesChanged once, two times in all.
        assertEquals(2, told.size());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "elvora/devices").exists());

        client.stop();
        // The new client reads the devices back from storage, in the order they were added and
        // with their brand kept.
        client = Client.provisioned();
        Device[] devices = client.call(IControl.class, 8).createTypedArray(Device.CREATOR);
        assertEquals(2, devices.length);
        assertEquals(tv.Id, devices[0].Id);
        assertEquals("Samsung", devices[0].Brand);
    }

    @Test
    public void lookupCodeGivesTheDevicesCodeset() throws Exception {
        client = Client.provisioned();
        Parcel reply = client.call(IQuickSet.class, 4, Client.KEY_TEXT, "TV", "Den", "T0178", "LG");
        reply.readInt();
        int id = Device.CREATOR.createFromParcel(reply).Id;
        assertEquals("T0178", client.call(IQuickSet.class, 5, "Den", id).readString());
        // An id with no device gives an empty string.
        assertEquals("", client.call(IQuickSet.class, 5, "Den", id + 1).readString());
    }

    @Test
    public void switchDatabaseRestartsTheEngineOnTheOtherFiles() throws Exception {
        client = Client.provisioned();
        // Switching to database 2 restarts the engine, whose TV brand list differs; switching back
        // to 1 brings the first list back.
        assertEquals(1, client.call(IQuickSet.class, 15, 2).readInt());
        assertTrue(QuickSetService.isServiceStarted());
        assertArrayEquals(new String[] {"Vizio", "Samsung"},
                client.call(IQuickSet.class, 7, "TV", "", Client.KEY_TEXT).createStringArray());
        assertEquals(1, client.call(IQuickSet.class, 15, 1).readInt());
        assertArrayEquals(new String[] {"Samsung", "Sony", "LG"},
                client.call(IQuickSet.class, 7, "TV", "", Client.KEY_TEXT).createStringArray());
    }

    @Test
    public void devicesXmlListsTheStoredDevices() throws Exception {
        client = Client.provisioned();
        client.call(IQuickSet.class, 4, Client.KEY_TEXT, "TV", "Kitchen", "T0060", "Samsung");
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeString("");
        // Code 16 is transacted directly: the reply holds the exception header, then the XML
        // length, then its bytes, and the length must match the text.
        client.bind(IQuickSet.class).transact(16, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        int length = reply.readInt();
        String xml = new String(reply.createByteArray());
        assertEquals(length, xml.length());
        assertTrue(xml, xml.contains("<DEVICES") && xml.contains("Kitchen"));
    }

    @Test
    public void anUnknownKeyGetsEmptyAnswers() throws Exception {
        client = Client.provisioned();
        assertEquals(0, client.call(IQuickSet.class, 6, "87654321").createStringArray().length);
        assertEquals(0, client.call(IQuickSet.class, 10, 0, "87654321").createStringArray().length);
        assertNull(client.call(IQuickSet.class, 13, "87654321", "T0060").createByteArray());
        // With an unknown key no threshold is set and the reply is -1.
        assertEquals(-1, client.call(IQuickSet.class, 12, 50, "87654321").readInt());
    }

    @Test
    public void withoutAKeyTheEngineStaysStoppedAndQueriesAreEmpty() throws Exception {
        client = Client.shipped();
        // Gives startup time to run; without a key the engine still reports not started and the
        // queries return empty arrays.
        Thread.sleep(300);
        assertTrue(!QuickSetService.isServiceStarted());
        assertEquals(0, QuickSetService.getInstance().getDeviceTypes().length);
        assertEquals(0, QuickSetService.getInstance().getFuzzyValues(3).length);
    }

    @Test
    public void configBlockIsPaddedToSixteenWithAChecksumByte() throws Exception {
        client = Client.provisioned();
        byte[] block = ReflectionHelpers.callInstanceMethod(QuickSetService.getInstance(), "buildConfigBlock",
                ReflectionHelpers.ClassParameter.from(android.content.Context.class, client.service));
        // Decodes the block in place with key byte 1 before the text can be read.
        BufferCipher.encode(block, (byte) 1);
        int text = 0;
        // The text ends at the first zero byte.
        while (block[text] != 0) {
            text++;
        }
        assertEquals(0, block.length % 16);
        // The text is padded to the next multiple of 16 and at least 16 more bytes follow; for 20
        // bytes of text the block is at least 32 + 16 = 48 long.
        assertTrue(block.length >= (text / 16 + 1) * 16 + 16);
        byte sum = 0;
        for (int i = 0; i < block.length; i++) {
            // After the text only zeros may appear, except the last byte, which makes all bytes
            // sum to 0 modulo 256.
            assertTrue(i < text || i == block.length - 1 || block[i] == 0);
            sum += block[i];
        }
        assertEquals(0, sum);
        // The text begins with the DBPATH setting pointing at the service's usa directory.
        assertTrue(new String(block, 0, text).startsWith("DBPATH=" + client.service.getDir("usa", 0)));
    }
}
