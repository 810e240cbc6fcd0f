package com.ralnoto.event;

/**
 * A change of the GATT link, posted by BleManager.
 */
public class BleConnectStateEvent {

    /**
     * BluetoothProfile.STATE_CONNECTED or STATE_DISCONNECTED; BleManager posts no other state.
     */
    private final int bleState;

    public BleConnectStateEvent(int bleState) {
        this.bleState = bleState;
    }

    public int getBleState() {
        return bleState;
    }
}
