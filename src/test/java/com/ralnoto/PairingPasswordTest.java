/*
 * Checks PairingPasswordModule's registration with the password "123456", where each answer the
 * test gives to an emitted request drives the next step. With a stored wallet, a successful
 * REGISTER_DEVICE leads to SETUP_ACCOUNT; the new tree is written to the database and
 * UPDATE_KEYID, the balance steps and GET_CARD_INFO follow, and the card's account digest is
 * stored. Without a wallet it emits isEmptyWallet instead. A failed registration asks for card
 * info and reports the remaining tries only while init mode is on, which the empty-wallet path and
 * a PROGRESS value of 30 both end.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import com.ralnoto.entity.DaoSession;
import com.ralnoto.entity.Wallet;
import com.ralnoto.reactNativeViews.PairingPasswordModule;
import com.ralnoto.utils.SharedPreferencesUtils;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

/** Registering with the pairing password, the setup chain and its progress. */
public class PairingPasswordTest extends AppTest {
    private PairingPasswordModule pairing;
    /**
     * Count the success and error callbacks passed to registerDevice, so each test can check which
     * side the chain reached and how often.
     */
    private final Calls ok = new Calls();
    private final Calls err = new Calls();

    @Before
    public void initPairing() {
        // The deviceName sent with REGISTER_DEVICE is read from this secure setting, so the first
        // test expects "Pixel" in the request.
        Settings.Secure.putString(rn.getContentResolver(), "bluetooth_name", "Pixel");
        pairing = module(PairingPasswordModule.class);
        pairing.initModule();
    }

    /**
     * The stored existWallet flag picks where a successful REGISTER_DEVICE goes: true continues to
     * SETUP_ACCOUNT, false to isEmptyWallet; idle runs before the tests read the emitted request.
     */
    private void register(boolean existWallet) {
        SharedPreferencesUtils.restoreExistWalletPref(rn, existWallet);
        pairing.registerDevice("123456", ok, err);
        idle();
    }

    /**
     * Only pairRemainTimes varies between calls; on a wrong password it comes back as the
     * isIncorrectPassword string (2 gives "2"), and accountDigest "D1" is what the success path
     * stores.
     */
    private static Object cardInfo(int remain) {
        return map("pairStatus", true, "freezeStatus", false, "walletStatus", true,
                "isCardRecognized", true, "showFullAddress", false, "accountDigest", "D1",
                "pairRemainTimes", remain, "SEVersion", 200, "MCUVersion", "1.0");
    }

    /**
     * An empty string here means no card info has been stored as the account digest.
     */
    private String digest() {
        return SharedPreferencesUtils.readAccountDigestPref(rn);
    }

    @Test
    public void rightPasswordWithStoredWalletReplacesTheTreeAndRunsTheChain() {
        DaoSession db = ((MainApplication) activity.getApplication()).getDaoSession();
        // The expected counts of one HD wallet and one wallet afterwards show that the old account
        // is replaced, not added to.
        storeOldAccount();

        register(true);
        assertEquals(list(map("data", map("password", "123456", "deviceName", "Pixel"))),
                emitted("REGISTER_DEVICE"));
        answer("REGISTER_DEVICE", "success", null);
        assertEquals(1, emitted("SETUP_ACCOUNT").size());

        // One coin "00" with account "00", chain "00" and a single address at index "000A" with
        // value "1Abc".
        answer("SETUP_ACCOUNT", "success", list(map("coinType", "00", "account", list(map("index", "00",
                "chain", list(map("index", "00", "address", list(map("index", "000A", "value", "1Abc")))))))));
        // The key id joins coinType "00", account "00", chain "00" and index "000A"; the label
        // "11" is that index plus one in decimal (0x0A is 10).
        assertEquals(list(list(map("keyId", "000000000A", "address", "1Abc", "coinType", "00",
                "currency", "0", "label", "11"))), emitted("onNewWalletCreated"));
        assertEquals(list(map("data", list("000000000A"))), emitted("UPDATE_KEYID"));
        // The success callback has run once the wallet is stored, before the balance and card-info
        // steps are answered.
        assertEquals(1, ok.count());
        assertEquals(1, db.getHDWalletDao().count());
        List<Wallet> wallets = db.getWalletDao().loadAll();
        assertEquals(1, wallets.size());
        assertEquals("1Abc", wallets.get(0).getAddress());

        keyIdThenBalanceOf1Abc();
        answer("UPDATE_BALANCE", "success", null);
        // A successful UPDATE_BALANCE triggers the card-info request.
        assertEquals(1, emitted("GET_CARD_INFO").size());
        answer("GET_CARD_INFO", "success", cardInfo(3));
        // Only this path stores the digest; the other tests still read "" after a card-info
        // answer.
        assertEquals("D1", digest());
        assertEquals(0, err.count());
        // The card reported 3 remaining tries, but a correct password emits no try count.
        assertTrue(emitted("isIncorrectPassword").isEmpty());
    }

    @Test
    public void rightPasswordWithoutWalletEndsInitModeAndSaysEmpty() {
        register(false);
        answer("REGISTER_DEVICE", "success", null);
        // The empty-wallet path emits isEmptyWallet with "" and never starts account setup.
        assertEquals(list(""), emitted("isEmptyWallet"));
        assertTrue(emitted("SETUP_ACCOUNT").isEmpty());
        // Init mode is off: a later card info only stores the card state.
        answer("REGISTER_DEVICE", "failed", null);
        // With init mode off, neither the try count nor the digest is taken from this answer.
        answer("GET_CARD_INFO", "success", cardInfo(4));
        assertTrue(emitted("isIncorrectPassword").isEmpty());
        assertEquals("", digest());
    }

    @Test
    public void wrongPasswordShowsTheRemainingTries() {
        register(true);
        // A failed registration asks for card info and does not set up the account.
        answer("REGISTER_DEVICE", "failed", null);
        assertEquals(1, emitted("GET_CARD_INFO").size());
        assertTrue(emitted("SETUP_ACCOUNT").isEmpty());
        answer("GET_CARD_INFO", "success", cardInfo(2));
        assertEquals(list("2"), emitted("isIncorrectPassword"));
        assertEquals("", digest());
        // A wrong password reaches JS only through the event, since neither callback is called.
        assertEquals(0, ok.count() + err.count());
    }

    @Test
    public void progressValuesAndDestroy() {
        register(true);
        // Below 30 the progress value is only forwarded.
        answer("PROGRESS", "success", 10);
        assertEquals(list("10"), emitted("onUpdateProgress"));
        assertTrue(emitted("onSetupUnderway").isEmpty());
        assertTrue(emitted("onNewWalletCreated").isEmpty());

        // Clearing the events makes events.get(0) the first event emitted by the next answer.
        events.clear();
        answer("PROGRESS", "success", 30);
        // At 30, onSetupUnderway comes before the progress value.
        assertEquals("onSetupUnderway", events.get(0)[0]);
        assertEquals(list(""), emitted("onSetupUnderway"));
        assertEquals(list("30"), emitted("onUpdateProgress"));
        // 30 ended init mode: a wrong password's card info shows no tries.
        answer("REGISTER_DEVICE", "failed", null);
        answer("GET_CARD_INFO", "success", cardInfo(2));
        assertTrue(emitted("isIncorrectPassword").isEmpty());

        events.clear();
        answer("PROGRESS", "success", 100);
        // At 100, onNewWalletCreated comes first and onSetupUnderway is not repeated.
        assertEquals("onNewWalletCreated", events.get(0)[0]);
        assertEquals(list(""), emitted("onNewWalletCreated"));
        assertEquals(list("100"), emitted("onUpdateProgress"));
        assertTrue(emitted("onSetupUnderway").isEmpty());
        assertEquals(0, ok.count() + err.count());

        // After destroy, neither a progress answer nor a failed registration emits anything.
        pairing.destroy();
        events.clear();
        answer("PROGRESS", "success", 50);
        answer("REGISTER_DEVICE", "failed", null);
        assertTrue(events.isEmpty());
    }

    @Test
    public void failedStepsCallTheErrorCallback() {
        register(true);
        // Each failed step of the chain adds one error call.
        answer("SETUP_ACCOUNT", "failed", null);
        assertEquals(1, err.count());
        answer("UPDATE_KEYID", "failed", null);
        assertEquals(2, err.count());
        answer("UPDATE_BALANCE", "failed", null);
        assertEquals(3, err.count());
        answer("GET_BALANCE", "failed", null);
        answer("PROGRESS", "failed", null);
        // The failed balance and progress answers together add one error call.
        assertEquals(4, err.count());
        assertEquals(0, ok.count());
        // No step succeeded, so no UPDATE_BALANCE is requested.
        assertTrue(emitted("UPDATE_BALANCE").isEmpty());
    }
}
