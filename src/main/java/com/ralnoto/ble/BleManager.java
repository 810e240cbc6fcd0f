/*
 * Wraps an Android Bluetooth adapter to find devices by name, hold one GATT connection, and run
 * request/response exchanges over four characteristics of one service. Scan results go through
 * leCallback, which posts each newly seen matching device as a BleScanEvent. Connection and
 * service-discovery outcomes are also posted as events. After discovery, the characteristics are
 * kept sorted in a list, and each handler relies on their slot index. excuteCmd starts an exchange
 * by writing a command; after that, each GATT read or write callback issues the next read or
 * write, until a result or cancel callback fires. The command, buffers and callbacks are single
 * fields, so only one exchange is tracked at a time.
 */
package com.ralnoto.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.ralnoto.attribute.CommonAttribute;
import com.ralnoto.cmd.CmdCancelResultCallback;
import com.ralnoto.cmd.CmdPacket;
import com.ralnoto.cmd.CmdResult;
import com.ralnoto.cmd.CmdResultCallback;
import com.ralnoto.event.BleConnectStateEvent;
import com.ralnoto.event.BleScanEvent;
import com.ralnoto.event.BleServicesDiscoveredEvent;
import com.ralnoto.utils.StringUtils;
import com.facebook.react.bridge.Promise;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

public class BleManager  implements Serializable {
    /**
     * Address passed to the last connectBle that reached connectGatt; disConnectBle clears it but
     * closeGatt keeps it.
     */
    private String bluetoothAddress;
    /**
     * Matching devices found by the current scan; replaced with an empty list on every
     * startScanBle and used to report each device once.
     */
    private List<BluetoothDevice> devices;
    private Context context;
    private android.os.Handler handler;
    /**
     * Set when a scan starts and cleared by stopScanBle; on the pre-5.0 path it holds whether
     * startLeScan accepted the callback.
     */
    private boolean isScanning;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothGatt bluetoothGatt;

    /**
     * Null until services are discovered. It then holds the wanted characteristics sorted by UUID.
     * The handlers below poll index 0 for device state, write commands to 1 and input data to 2,
     * and read output chunks from 3.
     */
    private List<BluetoothGattCharacteristic> gattCharacteristics;

    /**
     * When set, the next successful read of slot 0 ends the exchange through
     * cmdCancelResultCallback instead of continuing it, and resets the flag.
     */
    private boolean isCancel;
    private CmdPacket cmdPacket;
    /**
     * Output chunks read from slot 3 during one exchange, passed to parseOutputDataPacket and
     * emptied after each result.
     */
    private List<byte[]> outputDatas = new ArrayList<>();
    /**
     * Hex string of the last chunk appended to outputDatas, handed to parseOutputDataPacket as the
     * status.
     */
    private String statusCode = "";
    /**
     * Receives the parsed result once slot 3 reports the end of output or an error; each excuteCmd
     * call replaces it.
     */
    private CmdResultCallback cmdResultCallback;
    private CmdCancelResultCallback cmdCancelResultCallback;
    private Promise promise;
    /** The running Android 5.0+ scan's callback, which stopScanBle hands back to stop it. */
    private ScanCallback scanCallback;

    public BleManager(Context context) {
        this.context = context;
        handler = new android.os.Handler();
        initialize();
    }

    private void initialize() {
        // On hardware without Bluetooth, getAdapter returns null and the method returns early,
        // leaving bluetoothAdapter null.
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.w("BleManager", "your device not support bluetooth");
            return;
        }
        // Missing BLE support is only logged; construction still completes.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Log.w("BleManager",  "your device not support ble");
        }
    }

    public BluetoothDevice getBluetoothDevice(String deviceAddress) {
        return bluetoothAdapter.getRemoteDevice(deviceAddress);
    }

    public BluetoothDevice getConnectedBluetoothDevice() {
        // With no recorded address there is no device to look up, so null is returned without
        // asking the adapter.
        if (bluetoothAddress == null || bluetoothAddress.equals("")) {
            return null;
        }
        return bluetoothAdapter.getRemoteDevice(bluetoothAddress);
    }

    public boolean isOpen() {
        return bluetoothAdapter.isEnabled();
    }

    /**
     * enable only requests that Bluetooth be turned on and reports whether the request started; an
     * adapter that is already on returns true at once.
     */
    public boolean openBluetooth() {
        Log.w("BleManager", "openBluetooth");
        boolean canUse = bluetoothAdapter.isEnabled();
        if (!canUse) {
            return bluetoothAdapter.enable();
        }
        return true;
    }

    public Set<BluetoothDevice> getBondedDevice() {
        return bluetoothAdapter.getBondedDevices();
    }

    /**
     * createBond is looked up and called by reflection. Any failure, such as the method being
     * absent or throwing, is printed and swallowed, so the caller gets no return value or
     * exception.
     */
    public void bondDevice(BluetoothDevice device) {
        try {
            Method createBondMethod = device.getClass().getMethod("createBond");
            createBondMethod.invoke(device);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns whether a scan was started. On Android 5.0 and later this is true once startScan
     * returns; before 5.0 it is startLeScan's result. Both paths deliver devices to leCallback.
     */
    public boolean startScanBle() {
        Log.w("BleManager", "startScanBle");
        // A fresh list means devices seen by an earlier scan are reported again.
        devices = new LinkedList<>();
        boolean canUse = bluetoothAdapter.isEnabled();
        Log.w("BleManager", "BluetoothAdapter Enable: " + canUse + isScanning);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A scan still running is stopped first, so only the one started here remains.
            stopScanBle();
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    super.onScanResult(callbackType, result);
                    // Only single results are forwarded; batch results and scan failures go to the
                    // base class and are otherwise ignored.
                    leCallback(result.getDevice(), result.getRssi(), result.getScanRecord().getBytes());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    super.onBatchScanResults(results);
                }

                @Override
                public void onScanFailed(int errorCode) {
                    super.onScanFailed(errorCode);
                }
            });
            isScanning = true;
            return true;
        }
        // isScanning tracks the running scan, of either kind, which stopScanBle stops.
        canUse = bluetoothAdapter.startLeScan(mLeScanCallback);
        isScanning = canUse;
        return canUse;
    }

    /**
     * Stops the scan matching this platform level, passing the same callback object that started
     * it so the scanner can identify that scan.
     */
    public void stopScanBle() {
        Log.w("BleManager", "stopScanBle");

        boolean canUse = bluetoothAdapter.isEnabled();
        Log.w("BleManager", "BluetoothAdapter Enable: " + canUse);
        // With Bluetooth off, nothing is stopped and isScanning keeps its value.
        if (!canUse) {
            return;
        }
        if (isScanning) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            } else {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            isScanning = false;
        }
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            leCallback(device, rssi, scanRecord);
        }
    };

    /**
     * Runs the filter through a Handler bound to the calling thread's looper, so the devices list
     * is updated and the event posted there, not inside the scan callback.
     */
    private void leCallback(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A device passes only if its name is non-empty, starts with the prefix in
                // CommonAttribute, and it is not already listed. contains uses BluetoothDevice
                // equality, which compares addresses, so repeated advertisements from one device
                // give one BleScanEvent per scan.
                if (!TextUtils.isEmpty(device.getName()) && device.getName().startsWith(CommonAttribute.DEVICE_NAME_COOLWALLETS) && !devices.contains(device)) {
                    devices.add(device);
                    EventBus.getDefault().post(new BleScanEvent(device, rssi, scanRecord));
                }
            }
        });
    }

    /**
     * Returns true once a connection attempt starts; the outcome arrives later through
     * mGattCallback.
     */
    public boolean connectBle(String address) {
        // Same address with a live GATT client: that client reconnects rather than a new one being
        // opened.
        if (bluetoothAddress != null && address.equals(bluetoothAddress) && bluetoothGatt != null) {
            return bluetoothGatt.connect();
        }

        // getRemoteDevice throws IllegalArgumentException for a malformed address rather than
        // returning null.
        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        if (device == null) {
            return false;
        }
        // A link to another address is dropped and its GATT client closed first. autoConnect is
        // false, so this is a direct connection attempt. The address is recorded only once
        // connectGatt has been called.
        disConnectBle();
        bluetoothGatt = device.connectGatt(context, false, mGattCallback);
        bluetoothAddress = address;
        return true;
    }

    /**
     * Read and write completions here are the steps that drive a command exchange; connection and
     * discovery results become EventBus events.
     */
    private BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, discovery starts only if a GATT client is held, but the event is posted
            // either way. States other than connected and disconnected post nothing.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.w("BleManager", "Device Connected");
                if (bluetoothGatt != null) {
                    bluetoothGatt.discoverServices();
                }
                EventBus.getDefault().post(new BleConnectStateEvent(newState));
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.w("BleManager", "Device Disconnected");
                EventBus.getDefault().post(new BleConnectStateEvent(newState));
            }

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery posts nothing, so no BleServicesDiscoveredEvent arrives and
            // gattCharacteristics keeps its previous value.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.w("BleManager", "Services Discovered");
                if (bluetoothGatt != null) {
                    // The list is rebuilt on every discovery, so a reconnect does not pile up
                    // duplicate entries.
                    gattCharacteristics = new ArrayList<>();
                    getGattCharacteristics(gatt.getServices());
                    // Slots 0..3 are a006, a007, a008, a009 in whatever order the service listed
                    // them.
                    Collections.sort(gattCharacteristics, (a, b) -> a.getUuid().compareTo(b.getUuid()));
                    EventBus.getDefault().post(new BleServicesDiscoveredEvent());
                } else {
                    Log.w("BleManager", "GetGattCharacteristics is null");
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            // Only successful reads and writes advance the exchange; on any other status no next
            // step is issued.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicReadOrWrite(characteristic);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                onCharacteristicReadOrWrite(characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
        }
    };

    /**
     * Looks only at services whose UUID starts with 0000a000. A null service list leaves
     * gattCharacteristics empty.
     */
    private void getGattCharacteristics(List<BluetoothGattService> gattServices) {
        if (gattServices == null) return;
        for (BluetoothGattService gattService : gattServices) {
            if (gattService.getUuid().toString().startsWith("0000a000")) {
                List<BluetoothGattCharacteristic> characteristics = gattService.getCharacteristics();
                for (BluetoothGattCharacteristic gattCharacteristic : characteristics) {
                    String uuid = gattCharacteristic.getUuid().toString();
                    // Collected as found; onServicesDiscovered then sorts them into slots 0..3.
                    if (uuid.startsWith("0000a006") || uuid.startsWith("0000a007")
                            || uuid.startsWith("0000a008") || uuid.startsWith("0000a009")) {
                        gattCharacteristics.add(gattCharacteristic);
                    }
                }
            }
        }
    }

    /**
     * getValue gives the bytes just read, or for a write callback the bytes that were written.
     * Dispatch happens only when exactly four characteristics were found, so a device lacking one
     * gets no further steps.
     */
    private void onCharacteristicReadOrWrite(BluetoothGattCharacteristic characteristic) {
        String uuid = characteristic.getUuid().toString();
        byte[] data = characteristic.getValue();
        if (gattCharacteristics != null && gattCharacteristics.size() == 4) {
            if (uuid.startsWith("0000a007")) {
                onWriteToA007(data);
            }
            if (uuid.startsWith("0000a008")) {
                onWriteToA008(data);
            }
            if (uuid.startsWith("0000a006")) {
                onReadFromA006(data);
            }
            if (uuid.startsWith("0000a009")) {
                onReadFromA009(data);
            }
        }

    }

    /**
     * Called after a write to slot 1, with data holding the command just written. If it is empty
     * or ends with 0x00, the exchange moves to polling slot 0. If it ends with, say, 0x05, the
     * next input-data packet goes to slot 2.
     */
    private void onWriteToA007(byte[] data) {
        Log.w("BleManager", "onWriteToA007 is: " + StringUtils.byte2HexString(data));
        if (gattCharacteristics == null || gattCharacteristics.isEmpty()) {
            return ;
        }
        if (data == null || data.length <= 0 || data[data.length - 1] == 0x00) {
            BluetoothGattCharacteristic characteristic = gattCharacteristics.get(0);
            bluetoothGatt.readCharacteristic(characteristic);
        } else {
            BluetoothGattCharacteristic characteristic = gattCharacteristics.get(2);
            byte[] inputDatas = cmdPacket.getInputDataPacket();
            byte[] packet = cmdPacket.calcInputDataPacket(inputDatas);
            // When calcInputDataPacket returns null, the characteristic keeps its last value, and
            // that value is written again.
            if (packet != null) {
                characteristic.setValue(packet);
            }
            bluetoothGatt.writeCharacteristic(characteristic);
        }
    }

    /**
     * Called after a write to slot 2. Packets from cmdPacket keep going to slot 2 while
     * calcInputDataPacket yields one; once it returns null, polling of slot 0 begins. The packet
     * count therefore sets how many writes occur.
     */
    private void onWriteToA008(byte[] data) {
        Log.w("BleManager", "onWriteToA008 is: " + StringUtils.byte2HexString(data));
        if (gattCharacteristics == null || gattCharacteristics.isEmpty()) {
            return ;
        }
        byte[] inputDatas = cmdPacket.getInputDataPacket();
        byte[] packet = cmdPacket.calcInputDataPacket(inputDatas);
        if (packet != null) {
            BluetoothGattCharacteristic characteristic = gattCharacteristics.get(2);
            characteristic.setValue(packet);

            bluetoothGatt.writeCharacteristic(characteristic);
        } else {
            BluetoothGattCharacteristic characteristic = gattCharacteristics.get(0);
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Called after a read of slot 0; the last byte of the value is the device state that picks the
     * next step.
     */
    private void onReadFromA006(byte[] data) {
        Log.w("BleManager", "onReadFromA006 is: " + StringUtils.byte2HexString(data));
        if (gattCharacteristics == null || gattCharacteristics.isEmpty()) {
            return ;
        }
        if (isCancel) {
            isCancel = false;
            // Chunks from a partly read output are discarded, so the next exchange starts with
            // empty buffers.
            if (!outputDatas.isEmpty()) {
                outputDatas.clear();
                statusCode = "";
            }
            cmdCancelResultCallback.cmdCancelResult();
        } else {
            byte deviceState = data[data.length - 1];
            if (deviceState == (byte) 0xFF || deviceState == (byte) 0x81) {
                // Device is busy: wait briefly, then poll A006 again
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        } finally {
                            final BluetoothGattCharacteristic characteristic = gattCharacteristics.get(0);
                            if (bluetoothGatt != null) {
                                bluetoothGatt.readCharacteristic(characteristic);
                            }
                        }
                    }
                }.start();

            } else {
                // Any other state moves reading to slot 3, where the output chunks come from.
                BluetoothGattCharacteristic characteristic = gattCharacteristics.get(3);
                Log.w("BleManager", "準備請求uuid： " + characteristic.getUuid());
                bluetoothGatt.readCharacteristic(characteristic);
            }
        }
    }

    /**
     * Called after each read of slot 3, which is read again and again until a closing value or an
     * error value arrives.
     */
    private void onReadFromA009(byte[] data) {
        Log.w("BleManager", "onReadFromA009(): " + StringUtils.byte2HexString(data));
        if (gattCharacteristics == null || gattCharacteristics.isEmpty()) {
            return ;
        }
        // A single 0xFC byte ends the output: the gathered chunks and the last chunk's hex are
        // parsed into one result for cmdResultCallback.
        if (data.length == 1 && data[0] == (byte) 0xFC) {
            Log.w("BleManager", "讀取完畢，最後遇到0xfc標籤");
            CmdResult cmdResult = cmdPacket.parseOutputDataPacket(statusCode, outputDatas);
            if (cmdResult != null) {
                String status = cmdResult.getStatus();
                byte[] outputData = cmdResult.getOutputData();
                Log.w("BleManager", "Status Result: " + status);
                Log.w("BleManager", "OutputData Result: " + StringUtils.byte2HexString(outputData));
                cmdResultCallback.getCmdResult(cmdResult);
            }
            if (!outputDatas.isEmpty()) {
                outputDatas.clear();
                statusCode = "";
            }
        } else if (data.length == 3 && data[0] == 0x00) {
            Log.w("BleManager", "返回錯誤碼");
            byte[] errorOutputData = new byte[] {0x01, 0x02, data[1], data[2]};
            outputDatas.add(errorOutputData);
            CmdResult cmdResult = cmdPacket.parseOutputDataPacket(StringUtils.byte2HexString(data), outputDatas);
            if (cmdResult != null) {
                String status = cmdResult.getStatus();
                byte[] outputData = cmdResult.getOutputData();
                Log.w("BleManager", "Error Status Result: " + status);
                Log.w("BleManager", "Error OutputData Result: " + StringUtils.byte2HexString(outputData));
                cmdResultCallback.getCmdResult(cmdResult);
            }
            if (!outputDatas.isEmpty()) {
                outputDatas.clear();
                statusCode = "";
            }
        } else {
            // Any other value is a chunk: it is stored, its hex becomes statusCode, and slot 3 is
            // read again, so statusCode always reflects the newest chunk.
            Log.w("BleManager", "繼續讀取其他資料");
            outputDatas.add(data);
            statusCode = StringUtils.byte2HexString(data);
            BluetoothGattCharacteristic characteristic = gattCharacteristics.get(3);
            bluetoothGatt.readCharacteristic(characteristic);
        }
    }

    /**
     * Starts an exchange by writing the command to slot 1; the rest proceeds through the callbacks
     * above. Before discovery, with gattCharacteristics null, the packet and callback are stored
     * but nothing is written and no result arrives.
     */
    public void excuteCmd(CmdPacket cmdPacket, CmdResultCallback cmdResultCallback) {
        this.cmdPacket = cmdPacket;
        this.cmdResultCallback = cmdResultCallback;
        byte[] cmdBytes = cmdPacket.getInputCmdPacket();
        if (gattCharacteristics != null) {
            BluetoothGattCharacteristic characteristic = gattCharacteristics.get(1);
            characteristic.setValue(cmdBytes);
            if (bluetoothGatt != null) {
                bluetoothGatt.writeCharacteristic(characteristic);
            }
        }
    }

    /**
     * Disconnecting, then closing, releases the client; clearing the address makes the next
     * connectBle take the full connect path.
     */
    public void disConnectBle() {
        if (bluetoothGatt != null) {
            Log.w("BleManager", "bluetoothGatt.disconnect()");
            bluetoothGatt.disconnect();
            bluetoothGatt.close();
            bluetoothAddress = null;
            bluetoothGatt = null;
        }
    }

    /**
     * Releases the client without disconnecting first and keeps bluetoothAddress.
     * getConnectedBluetoothDevice then still returns the last device, and connectBle to it opens a
     * new client because bluetoothGatt is null.
     */
    public void closeGatt() {
        if (bluetoothGatt == null) {
            return ;
        }
        Log.w("BleManager", "bluetoothGatt.close()");
        bluetoothGatt.close();
        bluetoothGatt = null;
    }

    public void setPromise(Promise promise) {
        this.promise = promise;
    }
}
