package com.elvora.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
public class ControlStubTest {

    private SerialBlaster blaster;
    private Client client;

    @After
    public void tearDown() throws Exception {
        if (client != null) {
            client.stop();
        }
        if (blaster != null) {
            blaster.close();
        }
    }

    private int addDevice(String name, String codeset, String brand) throws Exception {
        // The reply holds a status int and then the new Device parcel, whose Id later calls use to
        // name the device.
        Parcel reply = client.call(IQuickSet.class, 4, Client.KEY_TEXT, "TV", name, codeset, brand);
        reply.readInt();
        return Device.CREATOR.createFromParcel(reply).Id;
    }

    @Test
    public void actionsReachTheBlaster() throws Exception {
        blaster = SerialBlaster.start();
        client = Client.provisioned();
        int tv = addDevice("TV", "T0812", "Samsung");
        int den = addDevice("Den", "T0178", "LG");
        assertEquals(0, client.call(IControl.class, 1, 1, tv, 6, 100).readInt());
        assertEquals(0, client.call(IControl.class, 2, 1, den, 2).readInt());
        Parcel list = Parcel.obtain();
        list.writeTypedList(Arrays.asList(new IRAction(tv, 8, 0), new IRAction(den, 7, 50)));
        assertEquals(0, client.call(IControl.class, 3, list).readInt());
        // The third field is 0 for a send with a delay (100 and 50 here) and 128 for a press or an
        // action without one; the two delayed sends also account for the two stops.
        assertEquals(Arrays.asList("T0812:6:0", "T0178:2:128", "T0812:8:128", "T0178:7:0"),
                IrBlasterBinderTest.sent(blaster.memory));
        assertEquals(2, blaster.memory.stops());

        // A send with no delay leaves the IR on, so code 4 is what adds the third stop.
        client.call(IControl.class, 1, 1, tv, 4, 0);
        assertEquals(0, client.call(IControl.class, 4).readInt());
        assertEquals(3, blaster.memory.stops());

        // The id is the two ids added together plus one, which names neither device, so the call
        // answers 1 and the sent count stays at 5: four keys plus the send before it.
        assertEquals(1, client.call(IControl.class, 1, 1, tv + den + 1, 6, 100).readInt());
        assertEquals(5, blaster.memory.sent().size());
    }

    @Test
    public void keyNamesAndErrorTexts() throws Exception {
        client = Client.provisioned();
        // Code 5 turns a key id into its name, code 6 an error code into its text, and code 7 does
        // an array of key ids at once.
        assertEquals("Power", client.call(IControl.class, 5, 1).readString());
        assertEquals("Invalid Session ID", client.call(IControl.class, 6, 6).readString());
        assertArrayEquals(new String[] {"Channel +", "Mute"},
                client.call(IControl.class, 7, new int[] {4, 8}).createStringArray());
    }

    @Test
    public void devicesCountAndDeviceAtAnIndex() throws Exception {
        client = Client.provisioned();
        addDevice("TV", "T0812", "Samsung");
        addDevice("Den", "T0178", "LG");
        Device[] devices = client.call(IControl.class, 8).createTypedArray(Device.CREATOR);
        assertEquals(2, devices.length);
        assertEquals(2, client.call(IControl.class, 9).readInt());
        // Code 10 answers a status and then the device at that index; index 1 is the second one
        // added, so the list keeps insertion order.
        Parcel reply = client.call(IControl.class, 10, 1);
        assertEquals(1, reply.readInt());
        assertEquals("Den", Device.CREATOR.createFromParcel(reply).Name);
        // Index 2 is past the two devices, so the status is 0.
        assertEquals(0, client.call(IControl.class, 10, 2).readInt());
    }

    @Test
    public void aRegisteredCallbackIsToldUntilUnregistered() throws Exception {
        client = Client.provisioned();
        List<String> told = new ArrayList<>();
        IControlCallback$Stub callback = new IControlCallback$Stub() {
            @Override
            public void devicesChanged() {
                told.add("changed");
            }
        };
        // Code 11 registers the callback and code 12 removes it, so only the first addDevice is
        // heard.
        client.call(IControl.class, 11, callback);
        addDevice("TV", "T0812", "Samsung");
        client.call(IControl.class, 12, callback);
        addDevice("Den", "T0178", "LG");
        assertEquals(1, told.size());
    }
}
