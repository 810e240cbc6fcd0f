// Stand-in for the card's side of a GATT connection: a shadow of Robolectric's BluetoothGatt that
// connects to the card (Card.ADDRESS), reports its service, and lets the card answer each read and
// see each write. Enable it with @Config(shadows = CardGatt.class).
package com.ralnoto.card;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Handler;
import android.os.Looper;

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
                super.disconnect();
            }
        });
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
