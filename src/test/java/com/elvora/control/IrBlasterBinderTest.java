package com.elvora.control;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elvora.control.core.DeviceCodeUtils;
import com.elvora.stubs.BlasterMemory;
import com.elvora.stubs.SerialBlaster;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IrBlasterBinderTest {

    /**
     * Loading these bytes makes code 4 list the keys 1, 4 and 5 for the codeset.
     */
    private static final byte[] CODESET = {0, 1, 4, 5};

    private SerialBlaster blaster;
    private Client client;

    private void start() throws Exception {
        blaster = SerialBlaster.start();
        client = Client.provisioned();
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

    static int code(String codeset) {
        // The mask turns the parsed short into 0..65535, the form memory.codes() holds, so a
        // codeset whose short is negative still compares equal.
        return DeviceCodeUtils.parseCodeValue(codeset) & 0xffff;
    }

    static List<String> sent(BlasterMemory memory) {
        List<String> keys = new ArrayList<>();
        for (int[] key : memory.sent()) {
            // Each sent key is shown as codeset text, key and the third field, with key[0] cast
            // back to a short so toCodeString gives the name it was parsed from.
            keys.add(DeviceCodeUtils.toCodeString((short) key[0]) + ":" + key[1] + ":" + key[2]);
        }
        return keys;
    }

    @Test
    public void sendWithDelayStopsAndAPressIsOneKey() throws Exception {
        start();
        // Code 5 loads a codeset from raw data, code 1 sends a key with a delay in milliseconds,
        // and code 2 presses a key once.
        assertEquals(0, client.call(IBlaster.class, 5, "T0060", CODESET).readInt());
        assertEquals(0, client.call(IBlaster.class, 1, "T0060", 5, 200).readInt());
        // The 200 ms send ends with one stop, and the press that follows is recorded with 128
        // rather than 0.
        assertEquals(1, blaster.memory.stops());
        assertEquals(0, client.call(IBlaster.class, 2, "T0060", 4).readInt());
        assertEquals(Arrays.asList("T0060:5:0", "T0060:4:128"), sent(blaster.memory));
    }

    @Test
    public void aRefusedKeyOrAStopInsteadOfTheKeyAnswersOne() throws Exception {
        start();
        client.call(IBlaster.class, 5, "T0060", CODESET);
        // Key 2 is not in the loaded codeset, so the press answers 1 and nothing is sent.
        assertEquals(1, client.call(IBlaster.class, 2, "T0060", 2).readInt());
        assertEquals(0, blaster.memory.sent().size());
        client.call(IBlaster.class, 1, "T0060", 1, 0);
        // The first send has no delay and is still on; the second answers 1, is not sent, and the
        // only stop recorded is the one that ended key 1.
        assertEquals(1, client.call(IBlaster.class, 1, "T0060", 4, 0).readInt());
        assertEquals(Arrays.asList("T0060:1:0"), sent(blaster.memory));
        assertEquals(1, blaster.memory.stops());
        // While another send holds the blaster for longer than a send waits for it.
        Thread holder = new Thread(() -> {
            try {
                client.call(IBlaster.class, 1, "T0060", 5, 3000);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        holder.start();
        // The sleep gives the holder time to start its 3000 ms send, so both calls below find the
        // blaster taken and answer 1 without being sent.
        Thread.sleep(300);
        assertEquals(1, client.call(IBlaster.class, 2, "T0060", 4).readInt());
        assertEquals(1, client.call(IBlaster.class, 1, "T0060", 4, 0).readInt());
        holder.join();
        assertEquals(Arrays.asList("T0060:1:0", "T0060:5:0"), sent(blaster.memory));
    }

    @Test
    public void aCodesetThatCannotBeLoadedIsNotReportedSent() throws Exception {
        start();
        // Nothing was loaded for T0060, so both the send and the press answer 2 and the memory
        // stays empty.
        assertEquals(2, client.call(IBlaster.class, 1, "T0060", 1, 0).readInt());
        assertEquals(2, client.call(IBlaster.class, 2, "T0060", 1).readInt());
        assertEquals(0, blaster.memory.sent().size());
    }

    @Test
    public void stopEndsAnIrThatHasNoDelay() throws Exception {
        start();
        client.call(IBlaster.class, 5, "T0060", CODESET);
        client.call(IBlaster.class, 1, "T0060", 1, 0);
        assertEquals(0, blaster.memory.stops());
        assertEquals(0, client.call(IBlaster.class, 3).readInt());
        assertEquals(1, blaster.memory.stops());
        // A second stop with nothing on answers 0 but adds no stop to the memory.
        assertEquals(0, client.call(IBlaster.class, 3).readInt());
        assertEquals(1, blaster.memory.stops());
    }

    @Test
    public void codesetsLoadByDataOrNameAndAreListedCheckedAndRemoved() throws Exception {
        start();
        assertEquals(0, client.call(IBlaster.class, 5, "T0060", CODESET).readInt());
        // Code 6 loads a codeset by name from the database when given the key text; with another
        // key, T0810 never reaches the memory.
        assertEquals(0, client.call(IBlaster.class, 6, Client.KEY_TEXT, "T0178").readInt());
        client.call(IBlaster.class, 6, "87654321", "T0810");
        assertEquals(Arrays.asList(code("T0060"), code("T0178")), blaster.memory.codes());
        assertArrayEquals(new int[] {1, 4, 5}, client.call(IBlaster.class, 4, "T0060").createIntArray());
        assertArrayEquals(new int[] {1, 2, 3, 4, 5, 6, 7}, client.call(IBlaster.class, 4, "T0178").createIntArray());
        assertArrayEquals(new int[] {code("T0060"), code("T0178")}, client.call(IBlaster.class, 13).createIntArray());
        // Code 8 answers 0 while the codeset is on the blaster and 2 once code 7 has removed it; a
        // second removal answers 1.
        assertEquals(0, client.call(IBlaster.class, 8, "T0178").readInt());
        assertEquals(0, client.call(IBlaster.class, 7, "T0178").readInt());
        assertEquals(2, client.call(IBlaster.class, 8, "T0178").readInt());
        assertEquals(Arrays.asList(code("T0060")), blaster.memory.codes());
        assertEquals(1, client.call(IBlaster.class, 7, "T0178").readInt());
    }

    @Test
    public void unusedCodesetsAreRemoved() throws Exception {
        start();
        client.call(IBlaster.class, 5, "T0060", CODESET);
        client.call(IBlaster.class, 5, "T0178", CODESET);
        client.call(IBlaster.class, 5, "C0008", CODESET);
        android.os.Parcel used = android.os.Parcel.obtain();
        used.writeStringList(Arrays.asList("T0178"));
        // Code 11 is given the codesets still in use, and every other one is removed from the
        // blaster.
        assertEquals(0, client.call(IBlaster.class, 11, used).readInt());
        assertEquals(Arrays.asList(code("T0178")), blaster.memory.codes());
    }

    @Test
    public void readyLocalBlasterAndErrorText() throws Exception {
        start();
        assertEquals(1, client.call(IBlaster.class, 12).readInt());
        assertEquals(0, client.call(IBlaster.class, 9).readInt());
        assertEquals("Out of Memory in UEI Blaster", client.call(IBlaster.class, 10, 7).readString());
    }

    @Test
    public void resetClearsByMode() throws Exception {
        start();
        client.call(IBlaster.class, 5, "T0060", CODESET);
        // Mode 1 leaves the loaded codeset on the blaster, mode 2 empties its memory, and after
        // mode 0 the code 13 list is empty.
        assertEquals(0, client.call(IBlaster.class, 14, 1).readInt());
        assertEquals(1, blaster.memory.codes().size());
        assertEquals(0, client.call(IBlaster.class, 14, 2).readInt());
        assertEquals(0, blaster.memory.codes().size());
        client.call(IBlaster.class, 5, "T0060", CODESET);
        assertEquals(0, client.call(IBlaster.class, 14, 0).readInt());
        assertEquals(0, client.call(IBlaster.class, 13).createIntArray().length);
    }

    @Test
    public void aLockedBlasterIsUnlockedWithTheEnginesResult() throws Exception {
        start();
        // Code 15 answers 1 while the blaster is not locked.
        assertEquals(1, client.call(IBlaster.class, 15).readInt());
        blaster.memory.lock();
        client.call(IBlaster.class, 6, Client.KEY_TEXT, "T0178");
        // Once the memory is locked, code 9 answers 1 until code 15 unlocks it and answers 0.
        assertEquals(1, client.call(IBlaster.class, 9).readInt());
        assertEquals(0, client.call(IBlaster.class, 15).readInt());
        assertTrue(!blaster.memory.isLocked());
        assertEquals(0, client.call(IBlaster.class, 9).readInt());
    }

    @Test
    public void aFullBlasterPurgesItsLeastUsedCodesets() throws Exception {
        start();
        String[] codes = {"T0001", "T0002", "T0003", "T0004", "T0005", "T0006"};
        for (String code : codes) {
            assertEquals(0, client.call(IBlaster.class, 5, code, CODESET).readInt());
        }
        // Pressing T0001 and T0004 marks them used before the seventh load.
        client.call(IBlaster.class, 2, "T0001", 1);
        client.call(IBlaster.class, 2, "T0004", 1);
        assertEquals(0, client.call(IBlaster.class, 5, "T0007", CODESET).readInt());
        // Loading T0007 into the full blaster removes T0002, T0003 and T0005, keeping the two
        // pressed codesets, T0006 and the new one.
        assertEquals(Arrays.asList(code("T0001"), code("T0004"), code("T0006"), code("T0007")),
                blaster.memory.codes());
    }

    @Test
    public void aCodesetAlreadyOnTheBlasterCountsAsLoaded() throws Exception {
        start();
        assertEquals(0, client.call(IBlaster.class, 5, "T0060", CODESET).readInt());
        // The second load answers 0 but leaves the first data in place, so the keys are still 1, 4
        // and 5.
        assertEquals(0, client.call(IBlaster.class, 5, "T0060", new byte[] {0, 9}).readInt());
        assertArrayEquals(new int[] {1, 4, 5}, client.call(IBlaster.class, 4, "T0060").createIntArray());
    }

    @Test
    public void withoutABlasterNothingIsSent() throws Exception {
        client = Client.provisioned();
        assertEquals(0, client.call(IBlaster.class, 12).readInt());
        assertEquals(1, client.call(IBlaster.class, 14, 0).readInt());
        assertNull(client.call(IBlaster.class, 4, "T0060").createIntArray());
        assertEquals(1, client.call(IBlaster.class, 15).readInt());
    }
}
