package com.elvora.blaster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.elvora.driver.BlasterController;
import com.elvora.driver.SerialDataComm;
import com.elvora.filelog.FileLogger;
import com.elvora.stubs.SerialBlaster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BlasterFramingTest {

    @Test
    public void aDiscoveryReplyInAFullReceiveBufferIsParsed() {
        // The reply sits at the start of a zero-filled 1024-byte buffer, the way a receive fills
        // it, so the parse has to stop at the text rather than at the array's end.
        byte[] buffer = new byte[1024];
        byte[] text = "RESPONSE UEIBLASTER\r\nUUID: 02:00:00:00:00:02 \r\nPlatform:Hashi\r\nno pair\r\nPort:54000\r\n\r\n"
                .getBytes();
        System.arraycopy(text, 0, buffer, 0, text.length);
        DiscoveryMessage message = new DiscoveryMessage(buffer);
        assertEquals("RESPONSE UEIBLASTER", message.header);
        // The name is the UUID value with its trailing space trimmed.
        assertEquals("02:00:00:00:00:02", message.getName());
        assertEquals("Hashi", message.get(DiscoveryMessage.PLATFORM_KEY));
        assertEquals(54000, message.getPort());
        // Three entries, for UUID, Platform and Port; the "no pair" line has no colon and adds
        // none.
        assertEquals(3, message.size());
        // A port that is not a number reads as 0, and with no UUID line the name is null.
        assertEquals(0, new DiscoveryMessage("RESPONSE UEIBLASTER\nPort:x").getPort());
        assertNull(new DiscoveryMessage("RESPONSE UEIBLASTER").getName());
    }

    @Test
    public void wholeBlasterPacketsReachTheListenerAndOthersDoNot() {
        List<Packet> heard = new ArrayList<>();
        PacketProcessor processor = new PacketProcessor(null);
        processor.setListener(heard::add);
        byte[] reply = new Packet(DeviceGroup.Blaster.getValue(), (byte) 0, (byte) 0x41, new byte[] {2, 0, 7}).toBytes();
        processor.receive(reply);
        assertEquals(1, heard.size());
        assertEquals(0x41, heard.get(0).opCode);
        assertArrayEquals(new byte[] {2, 0, 7}, heard.get(0).payload);

        // A packet of the Remote group with the same opcode is not passed on, and receive returns
        // false for the three loose bytes, so the listener still holds only the first packet.
        processor.receive(new Packet(DeviceGroup.Remote.getValue(), (byte) 0, (byte) 0x41, new byte[] {1}).toBytes());
        assertFalse(processor.receive(new byte[] {0, 0, 0x10}));
        assertEquals(1, heard.size());
    }

    @Test
    public void aPacketIsDescribedWithItsValuesAndTheRemoteFinderCarriesItsTimeout() {
        Packet packet = new Packet(DeviceGroup.Blaster.getValue(), (byte) 0, (byte) 0x41, new byte[] {2, 0});
        assertEquals("Ops:00; Seq:00; App:16; OpCode:41; Payload:02 00 ", packet.describe());
        // The last two bytes carry the timeout 300 as 0x01 and 0x2C, high byte first.
        assertArrayEquals(new byte[] {0, 0, 0x23, 1, 1, 0x2C}, PacketProcessor.createRemoteFinderPacket((short) 300).toBytes());
    }

    @Test
    public void aSerialBlasterThatAnswersOnlyTheLastHeaderIsNamed() throws Exception {
        // The logger for the application is created before the controller starts talking to the
        // port.
        FileLogger.getOrCreate(RuntimeEnvironment.getApplication());
        try (SerialBlaster standIn = SerialBlaster.start("JSPV".getBytes())) {
            BlasterController blaster = new BlasterController(new SerialDataComm(SerialBlaster.PORT, 19200));
            assertEquals("ELVORA-IR 1.0", blaster.getDeviceName());
            blaster.close();
        }
    }
}
