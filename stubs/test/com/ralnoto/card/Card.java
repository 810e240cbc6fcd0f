// Stand-in for the card, a Bluetooth device: it advertises for a BLE scan, and through CardGatt (a
// shadow of Robolectric's BluetoothGatt) it answers the command exchange on a006-a009.
package com.ralnoto.card;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.ralnoto.attribute.CommonAttribute;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothLeScanner;

/**
 * Use: {@code @Config(shadows = CardGatt.class)} on the test class, {@code Card.install()} before
 * the app scans or connects, then connect to {@link #ADDRESS} (SetupDeviceModule.connectDevice).
 * <p>
 * Exchange: a007 takes the command; a008 takes data packets [packet id, n, n bytes], whose data the
 * card joins; a006 answers busy ({@link #busyReads} reads, last byte 0xFF then 0x81) and then
 * ready (0x00); a009 then gives the output in chunks [packet id from 1, n, n &lt;= 18 bytes] and a
 * lone 0xFC. The output is the command followed by the joined data, then the status word 90 00.
 * A command whose first byte is {@link #REJECTED} gets the error reply 00 6d 00 on a009 instead.
 */
public final class Card {
    public static final String ADDRESS = "0C:A0:06:A0:09:01";
    /** CommonAttribute's device-name prefix, then a serial that contains "CWS". */
    public static final String NAME = CommonAttribute.DEVICE_NAME_COOLWALLETS + "CWS012345";
    public static final byte REJECTED = (byte) 0xEE;
    public static final byte[] ERROR_REPLY = {0x00, 0x6d, 0x00};

    /** Busy answers on a006 after each command; install() sets 2. */
    public static int busyReads;
    /** Every value written to a008 since install(), and every a006 read. */
    public static final List<byte[]> dataPackets = Collections.synchronizedList(new ArrayList<>());
    public static volatile int a006Reads;

    private static byte[] command;
    private static ByteArrayOutputStream data = new ByteArrayOutputStream();
    private static int busyLeft;
    private static List<byte[]> output;
    private static int next;

    private Card() {
    }

    /**
     * Turns the phone's Bluetooth on, and puts the card in range: bonded, named {@link #NAME} and
     * advertising (a scan, started or running, reports it). Clears the card's state.
     */
    public static BluetoothDevice install() {
        busyReads = 2;
        reversed = false;
        dataPackets.clear();
        a006Reads = 0;
        command = null;
        output = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] advertisement = new byte[5 + name.length];
        advertisement[0] = 2; // flags: LE general discoverable, no BR/EDR
        advertisement[1] = 0x01;
        advertisement[2] = 0x06;
        advertisement[3] = (byte) (name.length + 1); // complete local name
        advertisement[4] = 0x09;
        System.arraycopy(name, 0, advertisement, 5, name.length);
        ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -50, 0);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(result);
        for (ScanCallback callback : scanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return device;
    }

    /** Test-side: the service lists its characteristics from a009 down to a006; install() clears it. */
    public static boolean reversed;

    /** The card's GATT service as a connection discovers it: a006, a007, a008, a009 in that order. */
    static BluetoothGattService service() {
        BluetoothGattService service = new BluetoothGattService(uuid("a000"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int read = BluetoothGattCharacteristic.PROPERTY_READ;
        int write = BluetoothGattCharacteristic.PROPERTY_WRITE;
        List<BluetoothGattCharacteristic> characteristics = new ArrayList<>(List.of(
                new BluetoothGattCharacteristic(uuid("a006"), read, BluetoothGattCharacteristic.PERMISSION_READ),
                new BluetoothGattCharacteristic(uuid("a007"), write, BluetoothGattCharacteristic.PERMISSION_WRITE),
                new BluetoothGattCharacteristic(uuid("a008"), write, BluetoothGattCharacteristic.PERMISSION_WRITE),
                new BluetoothGattCharacteristic(uuid("a009"), read, BluetoothGattCharacteristic.PERMISSION_READ)));
        if (reversed) {
            Collections.reverse(characteristics);
        }
        characteristics.forEach(service::addCharacteristic);
        return service;
    }

    private static UUID uuid(String id) {
        return UUID.fromString("0000" + id + "-0000-1000-8000-00805f9b34fb");
    }

    private static String id(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().toString().substring(4, 8);
    }

    /** The app wrote characteristic's value. */
    static synchronized void written(BluetoothGattCharacteristic characteristic) {
        byte[] value = characteristic.getValue();
        if (id(characteristic).equals("a007")) {
            command = value;
            data = new ByteArrayOutputStream();
            busyLeft = busyReads;
            output = null;
        } else if (id(characteristic).equals("a008") && value != null) {
            dataPackets.add(value);
            data.write(value, 2, Math.min(value[1] & 0xFF, value.length - 2));
        }
    }

    /** Sets the value that the app's read of characteristic gets. */
    static synchronized void read(BluetoothGattCharacteristic characteristic) {
        if (id(characteristic).equals("a006")) {
            a006Reads++;
            if (busyLeft > 0) {
                characteristic.setValue(new byte[] {(byte) (busyLeft-- % 2 == 0 ? 0xFF : 0x81)});
                return;
            }
            if (output == null) {
                compute();
            }
            characteristic.setValue(new byte[] {0x00});
        } else if (id(characteristic).equals("a009")) {
            if (command != null && command.length > 0 && command[0] == REJECTED) {
                characteristic.setValue(ERROR_REPLY.clone());
            } else if (output != null && next < output.size()) {
                characteristic.setValue(output.get(next++));
            } else {
                characteristic.setValue(new byte[] {(byte) 0xFC});
            }
        }
    }

    private static void compute() {
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(command, 0, command.length);
        answer.write(data.toByteArray(), 0, data.size());
        answer.write(0x90);
        answer.write(0x00);
        byte[] bytes = answer.toByteArray();
        output = new ArrayList<>();
        next = 0;
        for (int at = 0; at < bytes.length; at += 18) {
            int n = Math.min(18, bytes.length - at);
            byte[] chunk = new byte[2 + n];
            chunk[0] = (byte) (output.size() + 1);
            chunk[1] = (byte) n;
            System.arraycopy(bytes, at, chunk, 2, n);
            output.add(chunk);
        }
    }
}
