// Stand-in for the card's side of a GATT connection: a shadow of Robolectric's BluetoothGatt that
// connects to the card (Card.ADDRESS), reports its service, lets the card answer each read and
// see each write, and has the phone report a dropped link. Enable it with
// @Config(shadows = CardGatt.class).
package com.ralnoto.card;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

@Implements(BluetoothGatt.class)
public class CardGatt extends ShadowBluetoothGatt {
    @RealObject
    private BluetoothGatt gatt;

    /** connectGatt hands over the app's callback: the card, when it is the device, connects soon after. */
    @Override
    public void setGattCallback(BluetoothGattCallback callback) {
        super.setGattCallback(callback);
        if (Card.ADDRESS.equals(gatt.getDevice().getAddress())) {
            addDiscoverableService(Card.service());
            new Handler(Looper.getMainLooper()).post(() -> notifyConnection(Card.ADDRESS));
        }
    }

    /** As on a phone, disconnect() is reported later, and not at all once close() has unregistered the app's callback. */
    @Implementation
    @Override
    protected void disconnect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (!isClosed()) {
                linkDropped();
                super.disconnect();
            }
        });
    }

    /** close() drops a link that is still up, so the phone reports it too. */
    @Implementation
    @Override
    protected void close() {
        linkDropped();
        super.close();
    }

    /** As on a phone, a dropped link to the card is broadcast as ACTION_ACL_DISCONNECTED for it. */
    private void linkDropped() {
        if (isConnected() && Card.ADDRESS.equals(gatt.getDevice().getAddress())) {
            RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, gatt.getDevice()));
        }
    }

    @Implementation
    @Override
    protected boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        Card.written(characteristic);
        return super.writeCharacteristic(characteristic);
    }

    @Implementation
    @Override
    protected boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        Card.read(characteristic);
        return super.readCharacteristic(characteristic);
    }
}
