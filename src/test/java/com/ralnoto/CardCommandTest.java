/*
 * Each test starts with the card connected, sends commands through run, and compares the answer
 * with a {status, outputData} map, or with false for a failed request or a missing link. Card's
 * counters (dataPackets, a006Reads) and switches (busyReads, reversed) are static, so tests can
 * read what a command did and steer how the card behaves.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Arguments;
import com.ralnoto.card.Card;
import com.ralnoto.card.CardGatt;
import com.ralnoto.reactNativeViews.SetupDeviceModule;
import com.ralnoto.rn.BleModule;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;

/** JS runs card commands through BleModule.receiveData on the card connected through SetupDeviceModule. */
@Config(shadows = CardGatt.class)
public class CardCommandTest extends AppTest {

    @Before
    public void cardConnected() {
        connectCard();
    }

    /**
     * Two lower-case hex digits per byte, each byte being (seed + 7i) mod 256: hex(3, 1) gives
     * "01080f".
     */
    static String hex(int length, int seed) {
        StringBuilder hex = new StringBuilder();
        for (int i = 0; i < length; i++) {
            hex.append(String.format("%02x", (seed + i * 7) & 0xFF));
        }
        return hex.toString();
    }

    @Test
    public void runsBleAndMcuCommandsAndReportsTheCardsErrorAndAFailedStatus() throws Exception {
        String data = hex(40, 1);
        assertEquals(map("status", "9000", "outputData", "8010000003" + data), run("BLE_CMD", "success", "8010000003", data));
        // 40 data bytes at 18 per a008 packet make 18 + 18 + 4, which is three packets.
        assertEquals(3, Card.dataPackets.size());
        assertEquals(map("status", "9000", "outputData", "f102000002" + hex(20, 9)), run("MCU_CMD", "success", "f102000002", hex(20, 9)));
        // A card error still answers with a map holding its status word and empty output; only a
        // "failed" request gives false.
        assertEquals(map("status", "6d00", "outputData", ""), run("BLE_CMD", "success", "ee10000000", ""));
        assertEquals(false, run("BLE_CMD", "failed", "8010000003", data));
        assertEquals(false, run("MCU_CMD", "failed", "f102000002", data));
    }

    @Test
    public void pollsA006WhileBusyAndReadsTheOutputAtOnceWhenReady() throws Exception {
        Card.busyReads = 3;
        assertEquals(map("status", "9000", "outputData", "8020000001" + hex(5, 3)), run("BLE_CMD", "success", "8020000001", hex(5, 3)));
        // Three busy reads of a006, then one more that lets the output be read.
        assertEquals(4, Card.a006Reads);
        Card.busyReads = 0;
        AtomicReference<Object> result = new AtomicReference<>();
        module(BleModule.class).receiveData(Arguments.makeNativeMap(map("event", "BLE_CMD", "status", "success",
                "data", map("command", "8030000000", "packets", ""))), result::set);
        // Checked without idle or waiting: when the card is not busy, the answer arrives within
        // receiveData itself, and a006 is read only once more.
        assertEquals(map("status", "9000", "outputData", "8030000000"), result.get());
        assertEquals(5, Card.a006Reads);
    }

    @Test
    public void answersFalseWithNoLinkThenRunsOnACardWhoseServiceListsA009First() throws Exception {
        SetupDeviceModule setup = module(SetupDeviceModule.class);
        setup.destroy();
        idle();
        assertEquals(false, run("BLE_CMD", "success", "8040000000", ""));
        assertEquals(false, run("MCU_CMD", "success", "f102000002", ""));
        // Connecting again takes initBLEModule first, as in connectCard.
        Card.reversed = true;
        setup.initBLEModule(new Calls(), new Calls());
        setup.connectDevice(Card.ADDRESS, new Calls(), new Calls());
        idle();
        assertEquals(map("status", "9000", "outputData", "8040000000"), run("BLE_CMD", "success", "8040000000", ""));
    }

    @Test
    public void sendsNoDataPacketForEmptyDataAndStartsCleanAfterAnError() throws Exception {
        assertEquals(map("status", "9000", "outputData", "8040000000"), run("BLE_CMD", "success", "8040000000", ""));
        assertEquals(0, Card.dataPackets.size());
        assertEquals(map("status", "6d00", "outputData", ""), run("BLE_CMD", "success", "ee10000001", hex(18, 5)));
        assertEquals(map("status", "9000", "outputData", "8050000001" + hex(18, 2)), run("BLE_CMD", "success", "8050000001", hex(18, 2)));
        // Index 1 is this command's single packet, coming after the failed command's one; 2 header
        // bytes and 18 payload bytes fill the 20.
        assertEquals(20, Card.dataPackets.get(1).length);
    }
}
