/*
 * Stores four coins before each test, then plays JS: answers to SETUP_ACCOUNT, GET_BALANCE,
 * GET_EXCHANGE_RATE and UPDATE_BALANCE arrive unasked. The tests then check the requests that
 * follow, in order via names(), along with the WalletModel's failed coins, totals and rates, and
 * the BLE link. Handlers set with onEvent reply as each request is emitted, so one SETUP_ACCOUNT
 * answer runs a whole batch of balance and rate requests in one call. The last test calls
 * WalletModule.updateBalance directly to show the BCH preference swapping BTC's balance.
 */
package com.ralnoto;

import static com.ralnoto.EventModulesTest.bean;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.ralnoto.bean.UpdateBalance;
import com.ralnoto.ble.BleManager;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.utils.SharedPreferencesUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

/** The WalletPresenter that BleStateModule registers keeps the wallet up to date from JS's answers. */
public class WalletRefreshTest extends AppTest {
    /** A token under the "3C" addresses, whose rate is asked under the long key. */
    static final String TOKEN = "3CC2";
    /**
     * The tests compare this key as it stands: the token's rate is asked for and stored under this
     * key, not under TOKEN.
     */
    static final String EOS = "C2:0x86fa049857e0209aa7d9e616f7eb3b3b78ecfdb0";
    private WalletModel wallet;

    /** "3C" and "91" set up; "00" and a token failed to set up (HD wallets with no accounts). */
    @Before
    public void storeWallet() {
        // Coins 3C and 91 get one address each, while 00 and TOKEN get no accounts and become the
        // failed coins.
        wallet = new WalletModel(activity);
        wallet.addHdWallets(Arguments.makeNativeMap(map("data",
                list(coin("3C", "0xeth"), coin("00"), coin(TOKEN), coin("91", "qbch")))));
        wallet.addWallets();
    }

    /** A SETUP_ACCOUNT entry: one account "00" with one chain "00" holding the addresses. */
    static Map<String, Object> coin(String coinType, String... addresses) {
        List<Object> values = list();
        for (int i = 0; i < addresses.length; i++) {
            // Each address gets its position as a four-digit upper-case hex index, so the second
            // address is 0001.
            values.add(map("index", String.format("%04X", i), "value", addresses[i]));
        }
        // No addresses gives an empty account list, which is how a coin that failed to set up is
        // stored here.
        return map("coinType", coinType, "account", addresses.length == 0 ? list()
                : list(map("index", "00", "chain", list(map("index", "00", "address", values)))));
    }

    static Map<String, Object> balance(String coinType, String address, String balance) {
        return map("coinType", coinType, "balances", list(map("address", address, "balance", balance)));
    }

    private List<Object> names() {
        List<Object> names = list();
        // Keeps the emit order, with each event's name at index 0.
        events.forEach(event -> names.add(event[0]));
        return names;
    }

    @Test
    public void setupAccountAnswerSetsUpFailedCoinsThenRefreshesBalancesAndRatesByBatch() {
        // Handlers reply the moment a request is emitted. The balance handler answers 1.5 for coin
        // 00 and 250 for any other coin. The rate handler gives 0.99 when EOS is asked for, and
        // 30000 for 00 otherwise.
        onEvent("GET_BALANCE", data -> {
            Map<String, Object> asked = asMap(asList(asMap(data).get("data")).get(0));
            String coinType = (String) asked.get("coinType");
            reply("GET_BALANCE", "success", list(balance(coinType, (String) asList(asked.get("addresses")).get(0),
                    coinType.equals("00") ? "1.5" : "250")));
        });
        onEvent("GET_EXCHANGE_RATE", data -> reply("GET_EXCHANGE_RATE", "success",
                list(asList(asMap(data).get("data")).contains(EOS)
                        ? map("coinType", EOS, "rate", "0.99") : map("coinType", "00", "rate", "30000"))));

        answer("SETUP_ACCOUNT", "success", list(coin("00", "1btc"), coin("3C", "0xeth")));
        // Both failed coins are now set up; 3C already was, so it starts no batch.
        assertEquals(list(), wallet.getFailedCoins());
        assertEquals(list("GET_BALANCE", "GET_BALANCE", "UPDATE_BALANCE", "GET_EXCHANGE_RATE",
                "GET_EXCHANGE_RATE"), names());
        // There is one batch per newly set-up coin: the token is asked for with 3C's address
        // 0xeth, then 00 with 1btc. UPDATE_BALANCE goes out once both are in, before the rate
        // requests.
        assertEquals(list(map("data", list(map("coinType", TOKEN, "addresses", list("0xeth")))),
                map("data", list(map("coinType", "00", "addresses", list("1btc"))))), emitted("GET_BALANCE"));
        Map<String, Object> totals = new HashMap<>();
        for (Object total : asList(asMap(emitted("UPDATE_BALANCE").get(0)).get("data"))) {
            totals.put((String) asMap(total).get("coinType"), asMap(total).get("balance"));
        }
        // Totals are sent as strings. The token's 250 stays under TOKEN, so 3C and 91 remain 0.0.
        assertEquals(map("3C", "0.0", "00", "1.5", TOKEN, "250.0", "91", "0.0"), totals);
        assertEquals(list(map("data", list(EOS)), map("data", list("00"))), emitted("GET_EXCHANGE_RATE"));
        assertEquals(0.99, wallet.getExchangeRateByCoinType(EOS).get(0).getRates(), 0);
        assertEquals(30000.0, wallet.getExchangeRateByCoinType("00").get(0).getRates(), 0);
    }

    @Test
    public void setupAccountAnswerThatSetsUpNothingNewChangesNothing() {
        // Coin 02 is not among the stored coins and the failed answer sets up nothing, so totals
        // stay zero and no request goes out.
        answer("SETUP_ACCOUNT", "success", list(coin("02", "Lltc")));
        answer("SETUP_ACCOUNT", "failed", null);
        assertEquals(list("00", TOKEN), wallet.getFailedCoins());
        assertEquals(map("3C", 0.0, "00", 0.0, TOKEN, 0.0, "91", 0.0), wallet.getTotalCurrencyMap());
        assertTrue(events.isEmpty());

        // It also ends the batches of an earlier setup: the next balance answer is a plain refresh.
        answer("SETUP_ACCOUNT", "success", list(coin("00", "1btc")));
        // The 00 setup started a batch whose GET_BALANCE nobody answers. This unrelated answer
        // ends that batch, so the next balance answer asks for all four rates instead of
        // continuing the batch.
        answer("SETUP_ACCOUNT", "success", list(coin("02", "Lltc")));
        answer("GET_BALANCE", "success", list(balance("00", "1btc", "2")));
        assertEquals(list("GET_BALANCE", "GET_EXCHANGE_RATE"), names());
        assertEquals(4, asList(asMap(emitted("GET_EXCHANGE_RATE").get(0)).get("data")).size());
    }

    @Test
    public void plainBalanceAnswerRefreshesBalancesAndAsksAllRates() {
        answer("GET_BALANCE", "success", list(balance("91", "qbch", "0.123456789")));
        assertEquals(0.1234568, wallet.getTotalCurrencyMap().get("91"), 0);
        // A plain refresh asks for every stored rate key in stored order, with the token as EOS;
        // 0.123456789 was rounded to 0.1234568.
        assertEquals(list(map("data", list("3C", "00", EOS, "91"))), emitted("GET_EXCHANGE_RATE"));
        answer("GET_EXCHANGE_RATE", "success", list(map("coinType", "00"), map("coinType", "91", "rate", "300")));
        assertEquals(300.0, wallet.getExchangeRateByCoinType("91").get(0).getRates(), 0);
        // An entry without a rate stores nothing for that coin.
        assertTrue(wallet.getExchangeRateByCoinType("00").isEmpty());
    }

    @Test
    public void updateBalanceAnswerDropsTheBleLink() {
        BleManager ble = ((MainApplication) activity.getApplication()).getBleManager();
        ble.connectBle("00:11:22:AA:BB:CC");
        assertNotNull(ble.getConnectedBluetoothDevice());
        // Even a failed UPDATE_BALANCE answer disconnects the device.
        answer("UPDATE_BALANCE", "failed", null);

        assertNull(ble.getConnectedBluetoothDevice());
    }

    @Test
    public void updateBalanceSendsTheBchTotalForBtcWhenTheBchPreferenceIsSet() throws Exception {
        answer("GET_BALANCE", "success", list(balance("91", "qbch", "0.75")));
        List<UpdateBalance> balances = Arrays.asList(bean(UpdateBalance.class, "coinType", "00", "balance", 1.5),
                bean(UpdateBalance.class, "coinType", "3C", "balance", 0.00001));
        WalletModule module = module(WalletModule.class);

        module.updateBalance(balances, activity);
        activity.getSharedPreferences(SharedPreferencesUtils.PREF_BCH_BALANCE, Context.MODE_PRIVATE)
                .edit().putBoolean("isBchBalance", true).apply();
        // The first call, made before the preference is written, still sends 1.5 for 00, while the
        // second sends 91's total of 0.75. Ether's 0.00001 goes out as "0.000010" both times.
        module.updateBalance(balances, activity);
        idle();

        Object ether = map("coinType", "3C", "balance", "0.000010");
        assertEquals(list(map("data", list(map("coinType", "00", "balance", "1.5"), ether)),
                map("data", list(map("coinType", "00", "balance", "0.75"), ether))), emitted("UPDATE_BALANCE"));
    }
}
