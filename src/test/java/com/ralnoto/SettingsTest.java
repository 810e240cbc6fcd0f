/*
 * Drives SettingsModule as JS would see it. Most tests call a module method, run queued work with
 * idle(), then answer named events with answer(). They then check the ok and err callbacks, the
 * requests read back with emitted(), the stored preferences and the greenDAO tables. connect()
 * stores digest D1 and links the card before any call that needs it; without it, calls end in err
 * with "Device not connected" and emit nothing. The change-card tests follow one GET_CARD_INFO
 * answer through SETUP_ACCOUNT to UPDATE_BALANCE, where the digest decides whether the stored tree
 * is replaced.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.ralnoto.card.Card;
import com.ralnoto.card.CardGatt;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.entity.PairedDevice;
import com.ralnoto.presenter.ChangeCardPresenter;
import com.ralnoto.reactNativeViews.SettingsModule;
import com.ralnoto.reactNativeViews.SetupDeviceModule;
import com.ralnoto.utils.SharedPreferencesUtils;

import org.greenrobot.greendao.AbstractDao;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** Settings, firmware update, removing the account and the change-card flow. */
@Config(shadows = CardGatt.class)
public class SettingsTest extends AppTest {
    private SettingsModule settings;
    private DaoSession db;
    /**
     * Both recorders live for the whole test, so counts add up across calls: after the password
     * and one update check, ok.count() is 2, and arg(0) reads the first argument of the latest
     * call.
     */
    private final Calls ok = new Calls();
    private final Calls err = new Calls();

    @Before
    public void initSettings() {
        db = ((MainApplication) activity.getApplication()).getDaoSession();
        settings = module(SettingsModule.class);
        settings.initModule();
    }

    /** The card set up before (digest D1) comes in range and is connected; the system reports the link. */
    private void connect() {
        // This is stored before scanning, so a card answering with digest D1 is the one already
        // set up, and D2 counts as another card.
        SharedPreferencesUtils.restoreAccountDigestPref(rn, "D1");
        Card.install();
        SetupDeviceModule setup = module(SetupDeviceModule.class);
        setup.initBLEModule(new Calls(), new Calls());
        setup.startScan(new Calls(), new Calls());
        idle();
        setup.connectDevice(Card.ADDRESS, new Calls(), new Calls());
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        idle();
    }

    /**
     * Builds a GET_CARD_INFO answer. The digest picks the same card or another card, and se is an
     * int that later requests carry as a string, so 200 goes out as "200".
     */
    static Object cardInfo(String digest, boolean wallet, int se) {
        return map("pairStatus", true, "freezeStatus", false, "walletStatus", wallet,
                "isCardRecognized", true, "showFullAddress", false, "accountDigest", digest,
                "pairRemainTimes", 3, "SEVersion", se, "MCUVersion", "1.0");
    }

    /**
     * Order matters here: idle() lets the check emit before its answers, and the card-info answer
     * comes before IS_NEED_FIRMWARE_UPDATE. That answer's boolean reaches ok as a string, so true
     * gives {isNeedUpdate: "true", otaCode: "05"}.
     */
    private void checkUpdate(boolean need) {
        settings.isFirmwareUpdateAvailable(ok, err);
        idle();
        answer("GET_CARD_INFO", "success", cardInfo("D1", true, 200));
        answer("IS_NEED_FIRMWARE_UPDATE", "success", map("isNeedUpdate", need, "SEVersion", "200", "OTACode", "05"));
    }

    @Test
    public void pairingPasswordUpdateCheckAndFirmwareUpdate() {
        connect();
        settings.getPairingPassword(ok, err);
        idle();
        assertEquals(1, emitted("GET_PAIR_PWD").size());
        answer("GET_PAIR_PWD", "success", "123456");
        // A second answer with no request pending calls nothing, so ok.count() stays 1.
        answer("GET_PAIR_PWD", "success", "123456");
        assertEquals(1, ok.count());
        assertEquals("123456", ok.arg(0));

        checkUpdate(true);
        assertTrue(emitted("IS_NEED_FIRMWARE_UPDATE").contains(map("data", map("cardSEVersion", "200"))));
        assertEquals("D1", SharedPreferencesUtils.readAccountDigestPref(rn));
        assertEquals(2, ok.count());
        assertEquals(map("isNeedUpdate", "true", "otaCode", "05"), ok.arg(0));

        String name = SharedPreferencesUtils.readConnectDevicePref(rn).getName();
        assertTrue(name.endsWith("CWS012345"));
        settings.updateFirmware("05", ok, err);
        idle();
        // The request joins the stored device name as cardId with the SE version from the
        // card-info answer and the OTA code passed in.
        assertEquals(list(map("data", map("cardId", name, "cardSEVersion", "200", "otaCode", "05"))),
                emitted("FIRMWARE_UPDATE"));
        answer("PROGRESS", "success", 42);
        assertEquals("42", emitted("onFirmwareUpdateProgress").get(0));
        answer("FIRMWARE_UPDATE", "success", map("SEVersion", "201", "MCUVersion", "1.1", "ContinueToUpdate", false));
        assertEquals(3, ok.count());
        // The success answer's strings are stored as typed: "201" becomes the int 201, and "1.1"
        // goes under mcuVersion.
        assertEquals(201, SharedPreferencesUtils.readSeVersionPref(rn));
        assertEquals("1.1", rn.getSharedPreferences(SharedPreferencesUtils.PREF_MCU_VERSION, 0).getString("mcuVersion", null));
        assertEquals(0, err.count());
        // The change-card view settled the update first; the update view's own result throws nothing.
        assertTrue(ShadowLog.getLogsForTag("EventBus").stream().noneMatch(log -> log.msg.startsWith("Could not dispatch")));
    }

    @Test
    public void notConnectedGivesErrorsAndNoRequest() {
        settings.getPairingPassword(ok, err);
        settings.isFirmwareUpdateAvailable(ok, err);
        idle();
        assertEquals(2, err.count());
        assertEquals("Device not connected", err.arg(0));
        // Both calls fail: arg(0) reads the latest failure and calls.get(0) the first, so each
        // gets the same message.
        assertEquals("Device not connected", err.calls.get(0)[0]);
        assertTrue(events.isEmpty());
    }

    @Test
    public void noUpdateNeededAndFailedAnswers() {
        connect();
        checkUpdate(false);
        assertEquals(map("isNeedUpdate", "false", "otaCode", "05"), ok.arg(0));
        settings.isFirmwareUpdateAvailable(ok, err);
        idle();
        answer("GET_CARD_INFO", "success", cardInfo("D1", true, 200));
        answer("IS_NEED_FIRMWARE_UPDATE", "failed", null);
        // A failed update-check answer goes to err only. The password check then fails too, and ok
        // still holds just the first, successful check.
        assertEquals(1, err.count());
        settings.getPairingPassword(ok, err);
        answer("GET_PAIR_PWD", "failed", null);
        assertEquals(2, err.count());
        assertEquals(1, ok.count());
    }

    @Test
    public void failedFirmwareUpdateCallsErrorOnce() {
        SharedPreferencesUtils.restoreSeVersionPref(rn, 200);
        settings.updateFirmware("05", ok, err);
        answer("FIRMWARE_UPDATE", "failed", map("SEVersion", "200", "MCUVersion", "1.0", "ContinueToUpdate", false));
        assertEquals(1, err.count());
        // There is no connect() here; a failed FIRMWARE_UPDATE answer leaves ok untouched and err
        // at one call.
        assertEquals(0, ok.count());
    }

    @Test
    public void removeAccountClearsEveryTableAndTheCardPreferences() {
        for (AbstractDao<?, ?> dao : db.getAllDaos()) {
            insertOne(dao);
            // Inserting one row and then seeing count 1 also proves that each table started empty.
            assertEquals(1, dao.count());
        }
        SharedPreferencesUtils.restoreConnectDevicePref(rn, Card.install());
        SharedPreferencesUtils.restoreAccountDigestPref(rn, "D1");
        SharedPreferencesUtils.restoreExistWalletPref(rn, true);
        SharedPreferencesUtils.restoreCardRecognizedPref(rn, true);

        settings.removeAccount();
        for (AbstractDao<?, ?> dao : db.getAllDaos()) {
            assertEquals(dao.getTablename(), 0, dao.count());
        }
        assertEquals("", SharedPreferencesUtils.readAccountDigestPref(rn));
        assertEquals("", SharedPreferencesUtils.readConnectDevicePref(rn).getName());
        assertFalse(SharedPreferencesUtils.readExistWalletPref(rn));
        // The read's default is true, so the check passes only if false was written, not if the
        // key was merely removed.
        assertFalse(rn.getSharedPreferences(SharedPreferencesUtils.PREF_CARD_RECOGNIZED, 0).getBoolean("isCardRecognized", true));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void insertOne(AbstractDao dao) {
        try {
            // Derives the entity class by dropping a trailing "Dao" from the DAO's class name, so
            // PairedDeviceDao gives PairedDevice in the same package. The entity needs a public
            // no-argument constructor, and any reflective failure fails the test as an
            // AssertionError.
            dao.insert(Class.forName(dao.getClass().getName().replaceAll("Dao$", "")).getConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void pairedDevicesAnswerReplacesTheStoredOnesUntilDestroy() {
        PairedDevice old = new PairedDevice();
        old.setAppId("old");
        db.getPairedDeviceDao().insert(old);
        answer("GET_PAIRED_DEVICES", "success", list(map("appId", "a1", "deviceName", "Pixel"),
                map("appId", "a2", "deviceName", "Tab")));
        // The answer replaced the stored row "old" rather than adding to it, leaving two rows in
        // the answer's order.
        assertEquals(2, db.getPairedDeviceDao().count());
        assertEquals("a1", db.getPairedDeviceDao().loadAll().get(0).getAppId());
        assertEquals("Tab", db.getPairedDeviceDao().loadAll().get(1).getDeviceName());
        answer("GET_PAIRED_DEVICES", "failed", null);
        // A failed answer empties the table.
        assertEquals(0, db.getPairedDeviceDao().count());
        settings.destroy();
        answer("GET_PAIRED_DEVICES", "success", list(map("appId", "a3", "deviceName", "Pad")));
        // After destroy(), answers no longer reach the table.
        assertEquals(0, db.getPairedDeviceDao().count());
    }

    /**
     * Holds one coin 00 with account 00, chain 00 and a single address 000A holding 1Abc.
     */
    private static final Object TREE = list(map("coinType", "00", "account", list(map("index", "00",
            "chain", list(map("index", "00", "address", list(map("index", "000A", "value", "1Abc"))))))));

    @Test
    public void cardOfAnotherDigestReplacesTheTreeAndUpdatesBalances() {
        storeOldAccount();
        connect();
        answer("GET_CARD_INFO", "success", cardInfo("D2", true, 200));
        answer("SETUP_ACCOUNT", "success", TREE);
        // Digest D2 differs from the stored D1, so the stored tree is replaced by TREE, giving one
        // HD wallet and one wallet.
        assertEquals(1, db.getHDWalletDao().count());
        assertEquals("00", db.getHDWalletDao().loadAll().get(0).getCoinType());
        assertEquals(1, db.getWalletDao().count());
        assertEquals("1Abc", db.getWalletDao().loadAll().get(0).getAddress());
        keyIdThenBalanceOf1Abc();
        // The flag stays set through the key-id and balance steps and is cleared by the
        // UPDATE_BALANCE answer.
        assertTrue(ChangeCardPresenter.isExecChangeCardEvent);
        answer("UPDATE_BALANCE", "success", null);
        assertFalse(ChangeCardPresenter.isExecChangeCardEvent);
    }

    @Test
    public void cardOfTheSameDigestEndsTheFlow() {
        storeOldAccount();
        connect();
        answer("GET_CARD_INFO", "success", cardInfo("D1", true, 200));
        answer("SETUP_ACCOUNT", "success", TREE);
        answer("UPDATE_KEYID", "success", null);
        // With the same digest, the stored tree stays: its coin type is still 3C rather than
        // TREE's 00, and no balance is asked for.
        assertEquals("3C", db.getHDWalletDao().loadAll().get(0).getCoinType());
        assertTrue(emitted("GET_BALANCE").isEmpty());
    }
}
