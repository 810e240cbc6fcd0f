/*
 * Walks device setup end to end on a simulated card. JS calls reach SetupDeviceModule, Bluetooth
 * system broadcasts reach MainActivity's receiver, and scripted JS answers drive the card's
 * request chain. cardState scripts the applet, card info and firmware answers so each test picks a
 * card state, and connect installs the card and opens the link. Tests then check which events JS
 * receives, what the preferences and database hold, and whether the GATT link is closed. Radio
 * lets a test make the adapter refuse to turn on.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.ralnoto.card.Card;
import com.ralnoto.card.CardGatt;
import com.ralnoto.reactNativeViews.SetupDeviceModule;
import com.ralnoto.utils.SharedPreferencesUtils;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Device setup through SetupDeviceModule, MainActivity's Bluetooth receiver and BleStateModule, on the card stand-in. */
@Config(shadows = {CardGatt.class, DeviceSetupTest.Radio.class})
public class DeviceSetupTest extends AppTest {
    /** Test-side: the phone's adapter, whose enable() a user or a policy can refuse. */
    @Implements(BluetoothAdapter.class)
    public static class Radio extends ShadowBluetoothAdapter {
        /**
         * Set by a test to make enable() fail, as a refusal by the user or a policy would.
         */
        boolean refused;

        @Implementation
        @Override
        protected boolean enable() {
            // A refusal short-circuits; otherwise the normal shadow behaviour runs.
            return !refused && super.enable();
        }
    }

    // Shared success and error callbacks, so tests can count calls across several JS calls.
    final Calls ok = new Calls(), fail = new Calls();
    BluetoothDevice card;

    void js(String name, Object... args) throws Exception {
        js(module(SetupDeviceModule.class), name, args);
    }

    void broadcast(Intent intent) {
        // Every broadcast names the test's card as its device.
        activity.sendBroadcast(intent.putExtra(BluetoothDevice.EXTRA_DEVICE, card));
        // Runs queued main-looper work so the receiver's handling is done before any assertion.
        idle();
    }

    /** JS answers the setup chain for a card in this state. */
    void cardState(boolean pair, boolean recognized, boolean wallet, boolean update) {
        // Handlers stay registered for the whole test, so every later request with these names
        // gets the same answer.
        onEvent("IS_APPLET_EXIST", d -> reply("IS_APPLET_EXIST", "success", true));
        onEvent("GET_CARD_INFO", d -> reply("GET_CARD_INFO", "success", map("pairStatus", pair, "freezeStatus", false,
                "walletStatus", wallet, "isCardRecognized", recognized, "showFullAddress", false, "accountDigest", "d1",
                "pairRemainTimes", 3, "SEVersion", 300, "MCUVersion", "1.0")));
        onEvent("IS_NEED_FIRMWARE_UPDATE", d -> reply("IS_NEED_FIRMWARE_UPDATE", "success",
                map("isNeedUpdate", update, "SEVersion", "301", "OTACode", "ota")));
    }

    /** The card in range, Bluetooth on, initBLEModule; then setupDevice (initial setup) or connectDevice. */
    void connect(String how) throws Exception {
        card = Card.install();
        js("initBLEModule", ok, fail);
        // how names the module method, setupDevice or connectDevice. Both take the card address
        // and the shared callbacks.
        js(how, Card.ADDRESS, ok, fail);
        idle();
    }

    BluetoothGatt gatt() {
        // Takes the last GATT connection opened to the card, because a reconnect opens a new one.
        return shadowOf(card).getBluetoothGatts().get(shadowOf(card).getBluetoothGatts().size() - 1);
    }

    MainApplication app() {
        return (MainApplication) activity.getApplication();
    }

    @Test
    public void setsUpANewCardFromTheScanToPairingThenStoresItsAccounts() throws Exception {
        // The phone's Bluetooth name is what registration sends as deviceName.
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_name", "Pixel 9");
        card = Card.install();
        // With no bonded devices, the card has to be found by scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        cardState(false, false, false, false);
        js("initBLEModule", ok, fail);
        js("startScan", new Calls(), new Calls());
        idle();
        assertEquals(list(map("address", Card.ADDRESS, "name", Card.NAME)), emitted("onDeviceFound"));
        js("setupDevice", Card.ADDRESS, ok, fail);
        idle();
        assertEquals(1, ok.count());
        // Setting up stops the scan, so no scan callback is left.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // The phone bonds the card: the system's broadcast reaches MainActivity, which connects.
        shadowOf(card).setBondState(BluetoothDevice.BOND_BONDED);
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        // Bonding lets the chain continue and call ok a second time.
        assertEquals(2, ok.count());
        // The firmware check sends the card info's SEVersion 300 as a string.
        assertEquals(list(map("data", map("cardSEVersion", "300"))), emitted("IS_NEED_FIRMWARE_UPDATE"));
        assertEquals(1, emitted("pressButtonOnWallet").size());
        Map<String, Object> register = asMap(asMap(emitted("REGISTER_DEVICE").get(0)).get("data"));
        assertEquals("Pixel 9", register.get("deviceName"));
        // The registration password is eight digits with no leading zero, and no log line contains
        // it.
        assertTrue(((String) register.get("password")).matches("[1-9][0-9]{7}"));
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains((String) register.get("password"))));
        // Its own CONNECTED, and BleStateModule's once though the chain reconnects.
        assertEquals(list("CONNECTED", "CONNECTED"), emitted("onBleConnectionStateUpdated"));
        assertEquals(0, emitted("onDevicePairComplete").size());
        answer("REGISTER_DEVICE", "success", null);
        // Pairing completes only when REGISTER_DEVICE is answered successfully.
        assertEquals(1, emitted("onDevicePairComplete").size());
        // The card info answer stores SE version 300 and digest "d1". Because walletStatus is
        // false, no wallet is recorded.
        assertEquals(300, SharedPreferencesUtils.readSeVersionPref(rn));
        assertEquals("d1", SharedPreferencesUtils.readAccountDigestPref(rn));
        assertFalse(SharedPreferencesUtils.readExistWalletPref(rn));

        // Out of init mode a SETUP_ACCOUNT answer replaces the tree and sends each coin's last key id.
        answer("SETUP_ACCOUNT", "success", list(map("coinType", "00", "account", list(map("index", "00", "chain",
                list(map("index", "00", "address", list(map("index", "0000", "value", "1A"), map("index", "0001", "value", "1B")))))))));
        // Index 0001 is the coin's last address, so its key id "00"+"00"+"00"+"0001" =
        // "0000000001" is sent.
        assertEquals(list(map("data", list("0000000001"))), emitted("UPDATE_KEYID"));
        // One Wallet row is stored per address, two here.
        assertEquals(2, app().getDaoSession().getWalletDao().count());

        // destroy keeps an initial setup's link, and drops it the next time.
        js("destroy");
        assertNotNull(app().getBleManager().getConnectedBluetoothDevice());
        js("destroy");
        idle();
        // The second destroy drops the shared BleManager and closes the GATT link, and both
        // modules report DISCONNECTED.
        assertNull(app().getBleManager());
        assertTrue(shadowOf(gatt()).isClosed());
        assertEquals(list("CONNECTED", "CONNECTED", "DISCONNECTED", "DISCONNECTED"), emitted("onBleConnectionStateUpdated"));
    }

    @Test
    public void aPairedCardNotRecognizedNeedsThePasswordAndTheSettingsPageIsOfferedNoUpdate() throws Exception {
        // The card is paired but not recognized, with an update available.
        cardState(true, false, false, true);
        // Choosing the settings page path before connecting means no firmware offer is made.
        js("isUpdateUsingSettingsPage");
        connect("setupDevice");
        assertEquals(0, emitted("onNewFirmwareAvailable").size());
        assertEquals(1, emitted("onPairingPasswordRequired").size());
        // getCardInfo from JS sends one more GET_CARD_INFO on the open link.
        int asked = emitted("GET_CARD_INFO").size();
        js("getCardInfo", new Calls());
        idle();
        assertEquals(asked + 1, emitted("GET_CARD_INFO").size());
    }

    @Test
    public void aNeededUpdateIsOfferedThenSkippedToARecognizedEmptyCard() throws Exception {
        cardState(true, true, false, true);
        connect("setupDevice");
        // With the card paired and recognized, a needed update is offered first, with the flag
        // passed as the string "true", and pairing waits.
        assertEquals(list(map("isNeedUpdate", "true", "otaCode", "ota")), emitted("onNewFirmwareAvailable"));
        assertEquals(0, emitted("onDevicePairComplete").size());
        // Skipping goes on with the empty card, which completes pairing without asking for the
        // password.
        js("skipFirmwareUpdate");
        idle();
        assertEquals(1, emitted("onDevicePairComplete").size());
        assertEquals(0, emitted("onPairingPasswordRequired").size());
    }

    @Test
    public void aRecognizedCardHoldingAWalletGoesOnToSetUpItsAccounts() throws Exception {
        // The card is paired, recognized, holds a wallet and needs no update.
        cardState(true, true, true, false);
        connect("setupDevice");
        assertEquals(0, emitted("onPairingPasswordRequired").size());
        assertEquals(0, emitted("onDevicePairComplete").size());
        // A card with a wallet starts account setup instead of completing pairing.
        assertEquals(1, emitted("onSetupUnderway").size());
        assertEquals(1, emitted("SETUP_ACCOUNT").size());
        answer("SETUP_ACCOUNT", "success", list(CreateWalletTest.coin("00", "0003", "1A")));
        // Address index 0003 is the only one, so key id 0000000003 is sent.
        assertEquals(list(map("data", list("0000000003"))), emitted("UPDATE_KEYID"));
    }

    @Test
    public void aCardWhoseNameIsNotKnownYetResetsAndConnects() throws Exception {
        Calls reset = new Calls();
        card = Card.install();
        // The card has no name yet.
        shadowOf(card).setName(null);
        js("initBLEModule", ok, fail);
        js("resetDevice", Card.ADDRESS, reset, fail);
        idle();
        // RESET_PAIR is answered here without any ACL broadcast.
        answer("RESET_PAIR", "success", null);
        assertEquals("success", reset.arg(0));
        js("connectDevice", Card.ADDRESS, ok, fail);
        idle();
        assertEquals(2, ok.count());
        // The missing name is stored as an empty string.
        assertEquals("", SharedPreferencesUtils.readConnectDevicePref(rn).getName());
    }

    @Test
    public void aBluetoothNameOver30BytesIsShortenedInADialogBeforeRegistering() throws Exception {
        // 24 characters, 32 bytes in UTF-8.
        Settings.Secure.putString(activity.getContentResolver(), "bluetooth_name", "\u85cd\u7259\u540d\u7a31-My phone 1234567890");
        cardState(false, false, false, false);
        connect("setupDevice");
        assertEquals(0, emitted("REGISTER_DEVICE").size());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The positive button stores and registers the name cut to 30 bytes: four CJK characters
        // at 3 bytes each plus 18 ASCII bytes. This drops the final "90".
        String name = "\u85cd\u7259\u540d\u7a31-My phone 12345678";
        assertEquals(name, SharedPreferencesUtils.readUserDeviceNamePref(rn));
        assertEquals(name, asMap(asMap(emitted("REGISTER_DEVICE").get(0)).get("data")).get("deviceName"));
    }

    @Test
    public void withBluetoothOffInitSucceedsOnceWhenTheAdapterTurnsOn() throws Exception {
        // Bluetooth is off by default, so init waits instead of calling back.
        js("initBLEModule", ok, fail);
        // Neither a canceled result nor an OK result for request code 1 finishes init.
        activity.onActivityResult(0, Activity.RESULT_CANCELED, null);
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(0, ok.count() + fail.count());
        // The adapter reporting STATE_ON finishes init once.
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(1, ok.count());
        // A later OK result for request 0 does not call ok again.
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(1, ok.count());
        // Bluetooth goes off again, and the next screen's init succeeds once it is back on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Calls again = new Calls();
        js("initBLEModule", again, fail);
        broadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        assertEquals(1, again.count());
    }

    @Test
    public void withBluetoothOffInitSucceedsOnTheEnableRequestsResultAndFailsWhenItCannotOpen() throws Exception {
        // Here the enable request's OK result is what finishes init.
        js("initBLEModule", ok, fail);
        activity.onActivityResult(0, Activity.RESULT_OK, null);
        assertEquals(1, ok.count());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        ((Radio) Shadow.extract(adapter)).refused = true;
        js("initBLEModule", new Calls(), fail);
        assertEquals(1, fail.count());
    }

    @Test
    public void resetRunsOnceConnectedAndDropsTheLinkWhileACanceledOneDoesNothing() throws Exception {
        Calls reset = new Calls();
        card = Card.install();
        js("initBLEModule", ok, fail);
        js("resetDevice", Card.ADDRESS, reset, fail);
        idle();
        // RESET_PAIR is sent after connecting, before any ACL broadcast.
        assertEquals(1, emitted("RESET_PAIR").size());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        // A canceled answer neither calls back nor closes the link.
        answer("RESET_PAIR", "canceled", null);
        assertEquals(0, reset.count());
        assertFalse(shadowOf(gatt()).isClosed());
        // A successful answer reports "success", closes GATT, clears the connected device and
        // marks the activity disconnected, all without a DISCONNECTED event.
        answer("RESET_PAIR", "success", null);
        assertEquals("success", reset.arg(0));
        assertTrue(shadowOf(gatt()).isClosed());
        assertNull(app().getBleManager().getConnectedBluetoothDevice());
        assertFalse(activity.isConnected());
        assertEquals(list("CONNECTED"), emitted("onBleConnectionStateUpdated"));
    }

    @Test
    public void mainActivityFollowsAclBroadcastsBleStateReportsEachChangeOnceAndDestroyDropsTheLink() throws Exception {
        connect("connectDevice");
        // The ACL broadcasts alone switch isConnected on and off.
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        assertTrue(activity.isConnected());
        broadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        assertFalse(activity.isConnected());
        // The card leaves and comes back: SetupDeviceModule reconnects; repeated reports change nothing.
        shadowOf(gatt()).notifyDisconnection(Card.ADDRESS);
        shadowOf(gatt()).notifyConnection(Card.ADDRESS);
        idle();
        // The two opening CONNECTED events come from the first link; the drop and the reconnect
        // add one event each.
        assertEquals(list("CONNECTED", "CONNECTED", "DISCONNECTED", "CONNECTED"), emitted("onBleConnectionStateUpdated"));
        BroadcastReceiver receiver = activity.bleReceiver;
        // Destroying the activity unregisters its receiver, closes the GATT link and drops the
        // shared BleManager.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app()).getRegisteredReceivers().stream().noneMatch(w -> w.broadcastReceiver == receiver));
        assertTrue(shadowOf(gatt()).isClosed());
        assertNull(app().getBleManager());
    }
}
