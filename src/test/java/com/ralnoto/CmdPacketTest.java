/*
 * Tests how CmdPacket frames outgoing command data and reassembles the card's answer. The outgoing
 * side works as a cursor: setCurrentPid picks the starting packet id, and each call of the packet
 * helper yields the next [id, length, payload] frame until it returns null. The incoming side
 * joins the payloads of a list of chunks and splits the last two bytes off as a status word.
 */
package com.ralnoto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralnoto.cmd.CmdPacket;
import com.ralnoto.cmd.CmdResult;

import java.util.Arrays;

import org.junit.Test;

/** The framing of card commands: a008 data packets and a009 output chunks, [packet id, n, n bytes]. */
public class CmdPacketTest {

    private static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    /**
     * Asks for the next frame. The same packet object keeps its position between calls, so
     * repeated calls step through the data.
     */
    private static byte[] packet(CmdPacket packet) {
        return packet.calcInputDataPacket(packet.getInputDataPacket());
    }

    @Test
    public void cutsDataInto18BytePacketsFromTheStartPid() {
        CmdPacket packet = new CmdPacket();
        packet.setCurrentPid(1);
        packet.setInputDataPacket(new byte[0]);
        assertNull(packet(packet));
        packet.setInputDataPacket(null);
        assertNull(packet(packet));

        // 19 bytes, 0xA0 to 0xB2. That is one more than a packet holds, so the second frame
        // carries just the last byte.
        byte[] data = new byte[19];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (0xA0 + i);
        }
        packet.setInputDataPacket(Arrays.copyOf(data, 18));
        byte[] one = packet(packet);
        assertEquals(20, one.length);
        assertArrayEquals(bytes(1, 18), Arrays.copyOf(one, 2));
        assertArrayEquals(Arrays.copyOf(data, 18), Arrays.copyOfRange(one, 2, 20));
        // Once all 18 bytes are sent, the next call gives null.
        assertNull(packet(packet));

        packet.setCurrentPid(1);
        packet.setInputDataPacket(data);
        assertArrayEquals(Arrays.copyOfRange(packet(packet), 2, 20), Arrays.copyOf(data, 18));
        // The second frame is id 2, length 1, and byte data[18] = 0xA0 + 18 = 0xB2.
        assertArrayEquals(bytes(2, 1, 0xB2), packet(packet));
        assertNull(packet(packet));
    }

    @Test
    public void joinsChunkPayloadsAndSplitsOffTheStatusWord() {
        CmdPacket packet = new CmdPacket();
        byte[] first = new byte[20];
        first[0] = 1;
        first[1] = 18;
        first[19] = (byte) 0x90;
        // The first chunk's length 18 takes bytes 2 to 19: 17 zeros, then 0x90. The second chunk's
        // length 1 takes only 0x00 and leaves out the trailing 0x55. So the joined 19 bytes end in
        // 90 00, giving status "9000" and 17 bytes of output.
        CmdResult result = packet.parseOutputDataPacket("02 01 00 ", Arrays.asList(first, bytes(2, 1, 0x00, 0x55)));
        assertEquals("9000", result.getStatus());
        assertArrayEquals(new byte[17], result.getOutputData());

        result = packet.parseOutputDataPacket("00 6a 82 ", Arrays.asList(bytes(1, 2, 0x6a, 0x82)));
        assertEquals("6a82", result.getStatus());
        assertArrayEquals(new byte[0], result.getOutputData());

        // With an empty first argument, no result is built.
        assertNull(packet.parseOutputDataPacket("", Arrays.asList(bytes(1, 1, 0x90))));
    }
}
