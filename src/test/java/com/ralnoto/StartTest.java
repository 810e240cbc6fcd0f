/*
 * Checks the app that AppTest starts. MainActivity is the React context's current activity, every
 * name in MODULES resolves to a native module reporting that same name, and the greenDAO session
 * accepts a write.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.ralnoto.entity.PairedDevice;

import org.junit.Test;

public class StartTest extends AppTest {
    /**
     * Start also reads this array and prints the same modules.
     */
    static final String[] MODULES = {"InitRnModule", "ReceiveModule", "PaymentModule", "WalletModule",
            "SettingModule", "BleModule", "HistoryModule", "FirmwareUpdateModule", "SetupDeviceModule",
            "CreateWalletModule", "PairingPasswordModule", "SettingsModule", "GenerateAddressModule",
            "TransactionModule", "BleStateModule"};

    @Test
    public void startsMainActivityWithEveryModuleAndTheDatabaseOpen() {
        assertSame(activity, rn.getCurrentActivity());
        for (String name : MODULES) {
            assertNotNull(name, rn.getNativeModule(name));
            // getName() must match the lookup key, because JS finds modules by that name.
            assertEquals(name, rn.getNativeModule(name).getName());
        }
        MainApplication app = (MainApplication) activity.getApplication();
        PairedDevice device = new PairedDevice();
        device.setDeviceName("phone");
        app.getDaoSession().getPairedDeviceDao().insert(device);
        assertEquals(1, app.getDaoSession().getPairedDeviceDao().count());
    }
}
