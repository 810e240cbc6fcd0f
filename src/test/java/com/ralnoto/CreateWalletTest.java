/*
 * Drives CreateWalletModule through wallet creation against a scripted JS side, where onEvent
 * answers each request event, and checks what lands in the database, the preferences and the
 * emitted events. A successful RECOVER_WALLET stores the card's coin, account, chain and address
 * tree. UPDATE_KEYID, GET_BALANCE, UPDATE_BALANCE and GET_CARD_INFO then follow in turn, and the
 * failure test shows that a failed answer stops the rest. The coin helper builds the tree JS
 * returns, while tree and wallets read back what was stored as plain strings, so expectations are
 * simple string comparisons.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.ralnoto.attribute.CommonAttribute;
import com.ralnoto.ble.BleManager;
import com.ralnoto.entity.Account;
import com.ralnoto.entity.Address;
import com.ralnoto.entity.Chain;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.entity.HDWallet;
import com.ralnoto.entity.Wallet;
import com.ralnoto.reactNativeViews.CreateWalletModule;
import com.ralnoto.reactNativeViews.SetupDeviceModule;
import com.ralnoto.utils.SharedPreferencesUtils;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

public class CreateWalletTest extends AppTest {
    /**
     * The mnemonic JS returns for GEN_MNEMONIC, which the test then passes back to createWallet.
     */
    static final String WORDS = "abandon ability able about above absent absorb abstract absurd abuse access accident";
    /**
     * Two coins: "00" with addresses at indexes 0000 and 000A, and "3C" with one address at 0000.
     * Index 000A is 10, which shows up later as key index 10 and label 11.
     */
    static final Object TWO_COINS = list(
            coin("00", "0000", "1BtcA", "000A", "1BtcB"),
            coin("3C", "0000", "0xEth"));

    /** A coin with one account "00" and one chain "00" holding the (index, value) pairs. */
    static Object coin(String coinType, String... indexesAndValues) {
        // indexesAndValues alternates index and address value, so an odd count fails on the last
        // pair.
        Object addresses = list();
        for (int i = 0; i < indexesAndValues.length; i += 2) {
            asList(addresses).add(map("index", indexesAndValues[i], "value", indexesAndValues[i + 1]));
        }
        return map("coinType", coinType, "account", list(map("index", "00",
                "chain", list(map("index", "00", "address", addresses)))));
    }

    /** The stored tree, read back from the database: coin, accounts, chains, addresses. */
    static String tree(DaoSession db) {
        // Clears the greenDAO session's cached entities, so loadAll and the relation getters read
        // rows back from the database instead of objects kept in memory.
        db.clear();
        StringBuilder b = new StringBuilder();
        for (HDWallet w : db.getHDWalletDao().loadAll()) {
            b.append(w.getCoinType());
            for (Account a : w.getAccounts()) {
                b.append(" a").append(a.getAccountIndex());
                for (Chain c : a.getChains()) {
                    b.append(" c").append(c.getChainIndex());
                    for (Address d : c.getAddresses()) {
                        b.append(' ').append(d.getAddressIndex()).append('=').append(d.getValue());
                    }
                }
            }
            // Each HDWallet ends with ';', so an empty database gives "".
            b.append(';');
        }
        return b.toString();
    }

    /** The stored Wallet rows: coin, key index, key id, label, address, balance, linked coin. */
    static String wallets(DaoSession db) {
        db.clear();
        StringBuilder b = new StringBuilder();
        for (Wallet w : db.getWalletDao().loadAll()) {
            b.append(w.getCoinType()).append(' ').append(w.getKeyIndex()).append(' ').append(w.getKeyId())
                    .append(' ').append(w.getLabel()).append(' ').append(w.getAddress()).append(' ')
                    .append(w.getCurrency()).append(' ').append(w.getCurrencyType().getCoinType()).append(';');
        }
        return b.toString();
    }

    DaoSession db() {
        return ((MainApplication) activity.getApplication()).getDaoSession();
    }

    /** As the app does before a wallet is made: device setup links the card, then leaves its screen. */
    BleManager linkCard() {
        // Robolectric's adapter is enabled, with the card as its only bonded device under the
        // wallet name prefix, so the setup module can find and link it.
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice card = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(card).setName(CommonAttribute.DEVICE_NAME_COOLWALLETS + "CWS0001");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singleton(card)));
        SetupDeviceModule setup = module(SetupDeviceModule.class);
        setup.initBLEModule(new Calls(), new Calls());
        setup.setupDevice(card.getAddress(), new Calls(), new Calls());
        // The setup screen is destroyed before the test takes over, and the assertion below shows
        // the link survives it.
        setup.destroy();
        idle();
        BleManager ble = ((MainApplication) activity.getApplication()).getBleManager();
        assertEquals(card, ble.getConnectedBluetoothDevice());
        return ble;
    }

    @Test
    public void createsAWalletFromTheCardsTreeAndShowsIt() throws Exception {
        BleManager ble = linkCard();
        // Each handler replies as soon as its request event is emitted, so one idle runs the whole
        // chain.
        onEvent("GEN_MNEMONIC", data -> reply("GEN_MNEMONIC", "success", WORDS));
        onEvent("RECOVER_WALLET", data -> reply("RECOVER_WALLET", "success", TWO_COINS));
        onEvent("UPDATE_KEYID", data -> reply("UPDATE_KEYID", "success", null));
        onEvent("GET_BALANCE", data -> reply("GET_BALANCE", "success", list(
                map("coinType", "00", "balances", list(map("address", "1BtcA", "balance", "0.123456789"),
                        map("address", "1BtcB", "balance", "2"))),
                map("coinType", "3C", "balances", list(map("address", "0xEth", "balance", "1.5"))))));
        onEvent("UPDATE_BALANCE", data -> reply("UPDATE_BALANCE", "success", null));
        onEvent("GET_CARD_INFO", data -> reply("GET_CARD_INFO", "success", map("pairStatus", true,
                "freezeStatus", false, "walletStatus", true, "isCardRecognized", true, "showFullAddress", false,
                "accountDigest", "D1", "pairRemainTimes", 3, "SEVersion", 110, "MCUVersion", "1.2")));
        CreateWalletModule module = (CreateWalletModule) rn.getNativeModule("CreateWalletModule");
        module.initModule();
        Calls words = new Calls();
        module.generateMnemonic(12, words, new Calls());
        idle();
        // An answer after the callback has already run does not call it again, as the count of 1
        // below shows.
        answer("GEN_MNEMONIC", "success", "late words");
        assertEquals(map("strength", 12), asMap(emitted("GEN_MNEMONIC").get(0)).get("data"));
        assertEquals(1, words.count());
        assertEquals(map("status", "success", "data", WORDS), words.arg(0));

        Calls done = new Calls();
        Calls failed = new Calls();
        js(module, "createWallet", WORDS, done, failed);
        idle();
        assertEquals(map("mnemonicType", "03", "mnemonic", WORDS, "isCreate", true),
                asMap(emitted("RECOVER_WALLET").get(0)).get("data"));
        assertEquals("00 a00 c00 0000=1BtcA 000A=1BtcB;3C a00 c00 0000=0xEth;", tree(db()));
        // Each address row matches this pattern: key index from the hex index (000A = 10); key id
        // as coin + account + chain + index ("00"+"00"+"00"+"000A" = "000000000A"); label as index
        // + 1 ("11"); and balance rounded to 7 decimals (0.123456789 becomes 0.1234568).
        assertEquals("00 0 0000000000 1 1BtcA 0.1234568 00;00 10 000000000A 11 1BtcB 2 00;"
                + "3C 0 3C00000000 1 0xEth 1.5 3C;", wallets(db()));
        assertEquals(list(map("keyId", "0000000000", "address", "1BtcA", "coinType", "00", "currency", "0", "label", "1"),
                map("keyId", "000000000A", "address", "1BtcB", "coinType", "00", "currency", "0", "label", "11"),
                map("keyId", "3C00000000", "address", "0xEth", "coinType", "3C", "currency", "0", "label", "1")),
                emitted("onNewWalletCreated").get(0));
        // UPDATE_KEYID carries each coin's last key id. The ids are compared as a set, so their
        // order is not checked.
        assertEquals(new HashSet<>(list("000000000A", "3C00000000")),
                new HashSet<>(asList(asMap(emitted("UPDATE_KEYID").get(0)).get("data"))));
        // GET_BALANCE asks, per coin, for all of that coin's stored addresses.
        assertEquals(list(map("coinType", "00", "addresses", list("1BtcA", "1BtcB")),
                map("coinType", "3C", "addresses", list("0xEth"))), asMap(emitted("GET_BALANCE").get(0)).get("data"));
        // UPDATE_BALANCE gets each coin's total: 0.123456789 + 2 = 2.123456789, sent as 2.1234568.
        assertEquals(list(map("coinType", "00", "balance", "2.1234568"), map("coinType", "3C", "balance", "1.5")),
                asMap(emitted("UPDATE_BALANCE").get(0)).get("data"));
        assertEquals(1, emitted("GET_CARD_INFO").size());
        assertEquals(1, done.count());
        assertEquals(0, failed.count());
        // After success, the wallet flag is set, initial setup is over, and the card info answer's
        // digest and SE version are stored. The card link is then dropped.
        assertTrue(SharedPreferencesUtils.readExistWalletPref(activity));
        assertFalse(SharedPreferencesUtils.isInitialSetup(activity));
        assertEquals("D1", SharedPreferencesUtils.readAccountDigestPref(activity));
        assertEquals(110, SharedPreferencesUtils.readSeVersionPref(activity));
        assertNull(ble.getConnectedBluetoothDevice());

        // After destroy, the module drops the shared BleManager, and neither the mnemonic callback
        // nor the progress event fires again.
        module.destroy();
        assertNull(((MainApplication) activity.getApplication()).getBleManager());
        module.generateMnemonic(12, words, new Calls());
        idle();
        answer("PROGRESS", "success", 50);
        assertEquals(1, words.count());
        assertTrue(emitted("onUpdateProgress").isEmpty());
    }

    @Test
    public void failedAnswersCallTheErrorCallbackAndStopTheChain() throws Exception {
        CreateWalletModule module = module(CreateWalletModule.class);
        module.initModule();
        Calls done = new Calls();
        Calls failed = new Calls();
        js(module, "createWallet", WORDS, done, failed);
        // A failed RECOVER_WALLET calls the error callback and stores nothing.
        answer("RECOVER_WALLET", "failed", null);
        assertEquals(1, failed.count());
        assertEquals("", tree(db()));
        assertTrue(emitted("UPDATE_KEYID").isEmpty());

        onEvent("RECOVER_WALLET", data -> reply("RECOVER_WALLET", "success", TWO_COINS));
        // Now the tree is stored but UPDATE_KEYID fails, so no balance request follows.
        onEvent("UPDATE_KEYID", data -> reply("UPDATE_KEYID", "failed", null));
        failed = new Calls();
        js(module, "createWallet", WORDS, done, failed);
        idle();
        assertEquals(1, failed.count());
        assertTrue(emitted("GET_BALANCE").isEmpty());

        onEvent("UPDATE_KEYID", data -> reply("UPDATE_KEYID", "success", null));
        onEvent("GET_BALANCE", data -> reply("GET_BALANCE", "success", list()));
        // UPDATE_BALANCE is reached once and fails, so card info is never asked. Across all three
        // runs the success callback never fires.
        onEvent("UPDATE_BALANCE", data -> reply("UPDATE_BALANCE", "failed", null));
        failed = new Calls();
        js(module, "createWallet", WORDS, done, failed);
        idle();
        assertEquals(1, failed.count());
        assertEquals(1, emitted("UPDATE_BALANCE").size());
        assertTrue(emitted("GET_CARD_INFO").isEmpty());
        assertEquals(0, done.count());
    }

    @Test
    public void progressIsPassedOnAndFinishBackupReplacesTheTreeThenUpdatesKeyIds() throws Exception {
        CreateWalletModule module = module(CreateWalletModule.class);
        module.initModule();
        // Progress reaches JS even with no wallet request pending, and is passed on as the string
        // "40".
        answer("PROGRESS", "success", 40);
        assertEquals(list("40"), emitted("onUpdateProgress"));

        js(module, "createWallet", WORDS, new Calls(), new Calls());
        answer("RECOVER_WALLET", "success", TWO_COINS);
        // FINISH_BACKUP's tree replaces the one RECOVER_WALLET stored. Only coin 3C at index 0001
        // is left, giving key index 1, key id 3C00000001, label 2 and balance 0.
        answer("FINISH_BACKUP", "success", list(coin("3C", "0001", "0xNew")));
        assertEquals("3C a00 c00 0001=0xNew;", tree(db()));
        assertEquals("3C 1 3C00000001 2 0xNew 0 3C;", wallets(db()));
        assertEquals(1, emitted("onNewWalletCreated").size());
        // The second UPDATE_KEYID, sent after FINISH_BACKUP, holds only the new tree's key id.
        assertEquals(list("3C00000001"), asMap(emitted("UPDATE_KEYID").get(1)).get("data"));
    }
}
