package com.ralnoto.event;

import android.bluetooth.BluetoothDevice;

/**
 * A card found by a BLE scan, posted once per device and scan.
 */
public class BleScanEvent {

    private final BluetoothDevice device;
    /**
     * Kept as reported; no subscriber reads them.
     */
    private final int rssi;
    private final byte[] scanRecord;

    public BleScanEvent(BluetoothDevice device, int rssi, byte[] scanRecord) {
        this.device = device;
        this.rssi = rssi;
        this.scanRecord = scanRecord;
    }

    public BluetoothDevice getDevice() {
        return device;
    }
}
