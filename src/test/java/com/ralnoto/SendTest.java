/*
 * Runs TransactionModule's send job as JS would. initSendProcess emits exchange-rate, fee and
 * sign-data requests, and confirmSend emits the balance refresh and DO_TRANSACTION. onEvent
 * handlers reply to those requests as they are emitted, while answer feeds a single reply. The
 * helpers store a wallet tree and balances as the create-wallet flow does, then turn Bluetooth on.
 * The tests cover btc, ether, token and ripple sign data, the ether fee check, failed answers and
 * callbacks called at most once, retries on one module, destroy, and a card reconnected in the
 * middle of a send.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.net.ConnectivityManager;

import com.facebook.react.bridge.Arguments;
import com.ralnoto.bean.Utxos;
import com.ralnoto.card.Card;
import com.ralnoto.card.CardGatt;
import com.ralnoto.model.WalletModel;
import com.ralnoto.reactNativeViews.SetupDeviceModule;
import com.ralnoto.reactNativeViews.TransactionModule;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The send job from the app's start: JS calls TransactionModule and answers its requests. */
public class SendTest extends AppTest {
    static final String USDT = "C2:0xdac17f958d2ee523a2206206994597c13d831ec7";
    /**
     * Callbacks of initSendProcess; later confirmSend calls get their own pair.
     */
    final Calls ok = new Calls(), err = new Calls();

    /** A coin as JS's RECOVER_WALLET answer gives it: account "00", chain "00", address indexes 0000, 0001, ... */
    static Map<String, Object> coin(String type, String... addresses) {
        List<Object> list = list();
        for (int i = 0; i < addresses.length; i++) {
            // Upper-case hex of the position, so the third address is at "0002" and gets key id
            // "0000000002".
            list.add(map("index", String.format("%04X", i), "value", addresses[i]));
        }
        return map("coinType", type, "account", list(map("index", "00", "chain", list(map("index", "00", "address", list)))));
    }

    /** A coin's balances as JS's GET_BALANCE answer gives them: address, balance, address, balance... */
    static Map<String, Object> balances(String type, String... pairs) {
        List<Object> list = list();
        // The varargs are read as address and balance pairs.
        for (int i = 0; i < pairs.length; i += 2) {
            list.add(map("address", pairs[i], "balance", pairs[i + 1]));
        }
        return map("coinType", type, "balances", list);
    }

    /** Stores a wallet as the create-wallet flow does, then its balances, and turns Bluetooth on. */
    static void store(List<Object> coins, List<Object> balances) {
        WalletModel model = new WalletModel(RuntimeEnvironment.getApplication());
        model.addHdWallets(Arguments.makeNativeMap(map("data", coins)));
        model.addWallets();
        model.updateWalletCurrency(Arguments.makeNativeMap(map("data", balances)));
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /**
     * The data map of the most recent emission of that name.
     */
    Map<String, Object> last(String name) {
        List<Object> found = emitted(name);
        return asMap(asMap(found.get(found.size() - 1)).get("data"));
    }

    @Test
    public void sendsBtcFromAFundedAddressAndConfirmsItOnTheCard() {
        store(list(coin("00", "b0", "b1", "b2")), list(balances("00", "b0", "0", "b1", "0.5", "b2", "0.25")));
        // onEvent handlers reply each time the request is emitted, so the whole chain runs within
        // idle.
        onEvent("GET_EXCHANGE_RATE", d -> reply("GET_EXCHANGE_RATE", "success", list(map("coinType", "00", "rate", "3"))));
        onEvent("GET_TX_FEE", d -> reply("GET_TX_FEE", "success", "0.0003"));
        onEvent("PREPARE_SIGN_DATA", d -> reply("PREPARE_SIGN_DATA", "success", "0aff"));
        TransactionModule tx = module(TransactionModule.class);
        tx.initModule();
        tx.initSendProcess("0", "0.2", "b2", "to1", "", "00", "1000", ok, err);
        idle();

        assertEquals(list("00"), asMap(emitted("GET_EXCHANGE_RATE").get(0)).get("data"));
        // The rate reply of 3 turns the shown balance of 0.5 into the second address rate value,
        // "1.5", after an initial "0".
        assertEquals(list("0.5"), emitted("onBalanceCurrencyUpdate"));
        assertEquals(list("0", "1.5"), emitted("onAddressExchangeRateUpdate"));
        assertEquals(map("readType", "00"), last("GET_TX_FEE"));
        // A btc sign request lists the sender with its key id and uses the sender as the change
        // address.
        assertEquals(map("readType", "00", "txFee", "1000", "fromAddress", list(map("address", "b2", "keyId", "0000000002")),
                "toAddress", "to1", "changeAddress", "b2", "amount", "0.2"), last("PREPARE_SIGN_DATA"));
        // The success callback fires once the sign data comes back.
        assertEquals(1, ok.count());
        assertEquals(0, err.count());

        onEvent("GET_BALANCE", d -> reply("GET_BALANCE", "success", list(balances("00", "b1", "0.5", "b2", "1"))));
        onEvent("UPDATE_BALANCE", d -> reply("UPDATE_BALANCE", "success", null));
        // The card's answers arrive in order: preparation complete, authorization, then the
        // transaction id.
        onEvent("DO_TRANSACTION", d -> {
            reply("TX_PREP_COMPLETE", "success", null);
            reply("TX_AUTHORIZE", "success", null);
            reply("DO_TRANSACTION", "success", map("txId", "t1"));
        });
        Calls sent = new Calls(), failed = new Calls();
        tx.confirmSend(sent, failed);
        idle();
        // The balance refresh asks for every address of the coin, not only the sender.
        assertEquals(list(map("coinType", "00", "addresses", list("b0", "b1", "b2"))), asMap(emitted("GET_BALANCE").get(0)).get("data"));
        // The new total 1.5 is 0.5 plus 1 from the answer.
        assertEquals(list("{00=1.5}"), emitted("onUpdateBalance"));
        assertEquals(list(map("coinType", "00", "balance", "1.5")), asMap(emitted("UPDATE_BALANCE").get(0)).get("data"));
        assertEquals(1, emitted("onGetCardAuthorization").size());
        // inputsInfo holds the sender's key id.
        assertEquals(map("coinType", "00", "inputsInfo", list("0000000002")), last("DO_TRANSACTION"));
        assertEquals(1, sent.count());
        assertEquals(0, failed.count());

        tx.destroy();
        answer("GET_BALANCE", "success", list(balances("00", "b1", "0.5")));
        assertEquals(2, emitted("onBalanceCurrencyUpdate").size());
        // After destroy, the later balance answer adds no onUpdateBalance.
        assertEquals(1, emitted("onUpdateBalance").size());
    }

    @Test
    public void preparesEtherAndTokenSignDataWithOneShortSenderAndRippleWithItsTag() {
        store(list(coin("3C", "0xE0", "0xE1"), coin(USDT, "0xE0", "0xE1"), coin("90", "r0")),
                list(balances("3C", "0xE1", "1.5"), balances(USDT, "0xE1", "20"), balances("90", "r0", "30")));
        TransactionModule tx = module(TransactionModule.class);
        String[][] sends = {{"3C", "0xE1", "210000"}, {USDT, "0xE1", "210000"}, {"90", "r0", "100"}};
        // Each send runs on a freshly initialised module and is destroyed afterwards; the emitted
        // requests are collected across all three.
        for (String[] send : sends) {
            tx.initModule();
            tx.initSendProcess("0", "1", send[1], "0xABc", "", send[0], send[2], ok, err);
            tx.destroy();
        }
        idle();
        List<Object> signs = emitted("PREPARE_SIGN_DATA");
        // Ether addresses are lower-cased, and the key id comes from 0xE1's index 1.
        assertEquals(map("readType", "3C", "txFee", "210000", "fromAddress", "0xe1", "toAddress", "0xabc", "amount", "1",
                "keyId", "3C00000001"), asMap(signs.get(0)).get("data"));
        // The token send signs with the ether key id of the same address.
        assertEquals(map("readType", USDT, "txFee", "210000", "fromAddress", "0xe1", "toAddress", "0xabc", "amount", "1",
                "keyId", "3C00000001"), asMap(signs.get(1)).get("data"));
        // Ripple keeps the address case, uses key id "9000000000" and adds destinationTag 0.
        assertEquals(map("readType", "90", "txFee", "100", "fromAddress", "r0", "toAddress", "0xABc", "amount", "1",
                "keyId", "9000000000", "destinationTag", 0), asMap(signs.get(2)).get("data"));
        assertEquals(list("1.5", "20", "30"), emitted("onBalanceCurrencyUpdate"));
        assertEquals(0, err.count());
    }

    @Test
    public void etherFeeAboveThe3CBalanceFailedCoinAndConfirmWithoutNetwork() {
        // "02" is stored with no accounts, so it has no addresses.
        store(list(coin("3C", "0xE0"), coin(USDT, "0xE0"), map("coinType", "02", "account", list())),
                list(balances("3C", "0xE0", "0.01"), balances(USDT, "0xE0", "20")));
        TransactionModule tx = module(TransactionModule.class);
        tx.initModule();
        // The token fee is checked against the address's "3C" balance of 0.01, not its token
        // balance of 20.
        tx.initSendProcess("0", "1", "0xE0", "0xAB", "", USDT, "210000", ok, err);
        idle();
        assertEquals(1, err.count());
        assertEquals("You do not have enough ETH fee in the selected address.", err.arg(0));
        assertTrue(emitted("PREPARE_SIGN_DATA").isEmpty());
        // The fee request is still emitted once before the check fails.
        assertEquals(1, emitted("GET_TX_FEE").size());

        tx.initSendProcess("0", "1", "l0", "l1", "", "02", "100", ok, err);
        idle();
        // An unknown sender on "02" emits no new fee request.
        assertEquals(1, emitted("GET_TX_FEE").size());

        ConnectivityManager network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(network).setActiveNetworkInfo(null);
        Calls sent = new Calls(), failed = new Calls();
        // With no active network, the failure comes before idle, and no balance refresh is sent.
        tx.confirmSend(sent, failed);
        assertEquals(1, failed.count());
        idle();
        assertTrue(emitted("GET_BALANCE").isEmpty());
        assertEquals(0, sent.count());
    }

    @Test
    public void answersFromJsReachTheViewAndEachCallbackOnce() throws Exception {
        store(list(coin("00", "b0")), list(balances("00", "b0", "2")));
        TransactionModule tx = module(TransactionModule.class);
        tx.initModule();
        tx.initSendProcess("0", "0.2", "b0", "to1", "", "00", "1000", ok, err);
        idle();
        answer("GET_TX_FEE", "success", "0.00003");
        answer("GET_EST_GAS", "success", "0.00021");
        assertEquals(list(map("minFee", "100.0", "maxFee", "3000.0", "feeRange", "30.0"),
                map("minFee", "700.0", "maxFee", "21000.0", "feeRange", "210.0")), emitted("onRangeUpdate"));

        answer("GET_EXCHANGE_RATE", "success", list(map("coinType", "00", "rate", "1.5"), map("coinType", "3C", "rate", "9")));
        answer("GET_EXCHANGE_RATE", "success", list(map("coinType", "00", "rate", "2.25")));
        // Only the "00" rate applies to the sender's balance of 2: "0" at first, then 2 × 1.5 and
        // 2 × 2.25.
        assertEquals(list("0", "3", "4.5"), emitted("onAddressExchangeRateUpdate"));

        answer("GET_UTXO", "success", list(map("address", "b0", "txId", "t0", "output_no", "1", "value", "5000", "script_hex", "76a9")));
        // Reads the private UTXO list to check that the answer was parsed, with value "5000".
        Field utxos = TransactionModule.class.getDeclaredField("mUtxosesData");
        utxos.setAccessible(true);
        assertEquals("5000", ((List<Utxos>) utxos.get(tx)).get(0).getValue());

        answer("PREPARE_SIGN_DATA", "insufficient", "not enough");
        assertEquals(0, err.count());
        answer("PREPARE_SIGN_DATA", "failed", null);
        answer("PREPARE_SIGN_DATA", "failed", null);
        // "insufficient" calls no callback, and only the first of two failures reaches err.
        assertEquals(1, err.count());
        assertEquals(0, ok.count());

        Calls sent = new Calls(), failed = new Calls();
        tx.confirmSend(sent, failed);
        answer("DO_TRANSACTION", "canceled", null);
        // A canceled transaction calls neither callback.
        assertEquals(0, sent.count() + failed.count());
        answer("DO_TRANSACTION", "failed", map("msg", "rejected"));
        answer("DO_TRANSACTION", "success", map("txId", "t1"));
        assertEquals(1, failed.count());
        assertEquals("{msg=rejected}", failed.arg(0));
        // The failure passes the answer data as a string, and the later success is ignored.
        assertEquals(0, sent.count());
    }

    @Test
    public void aSecondTryOnOneScreenSignsAndSendsFromItsOwnAddressOnce() {
        store(list(coin("3C", "0xE0", "0xE1")), list(balances("3C", "0xE0", "0.01", "0xE1", "0.5")));
        onEvent("PREPARE_SIGN_DATA", d -> reply("PREPARE_SIGN_DATA", "success", "0aff"));
        TransactionModule tx = module(TransactionModule.class);
        tx.initModule();
        // 0xE0's 0.01 cannot pay the 210000 fee, so this first try fails.
        tx.initSendProcess("0", "0.1", "0xE0", "0xAB", "", "3C", "210000", ok, err);
        idle();
        assertEquals("You do not have enough ETH fee in the selected address.", err.arg(0));
        Calls ok2 = new Calls(), err2 = new Calls();
        // The retry on the same module uses a new sender, fee and callbacks.
        tx.initSendProcess("0", "0.1", "0xE1", "0xAB", "", "3C", "150000", ok2, err2);
        idle();
        assertEquals(0, err2.count());
        assertEquals(1, ok2.count());
        assertEquals(list(map("readType", "3C", "txFee", "150000", "fromAddress", "0xe1", "toAddress", "0xab", "amount", "0.1",
                "keyId", "3C00000001")), list(emitted("PREPARE_SIGN_DATA").stream().map(e -> asMap(e).get("data")).toArray()));

        onEvent("GET_BALANCE", d -> reply("GET_BALANCE", "success", list(balances("3C", "0xE0", "0.01", "0xE1", "0.5"))));
        onEvent("UPDATE_BALANCE", d -> reply("UPDATE_BALANCE", "success", null));
        Calls sent = new Calls(), failed = new Calls();
        tx.confirmSend(sent, failed);
        idle();
        assertEquals(1, emitted("UPDATE_BALANCE").size());
        assertEquals(1, emitted("DO_TRANSACTION").size());
        // One balance update and one transaction, both from 0xE1.
        assertEquals(map("coinType", "3C", "inputsInfo", list("3C00000001")), last("DO_TRANSACTION"));

        tx.destroy();
        answer("GET_BALANCE", "success", list(balances("3C", "0xE1", "0.4")));
        assertEquals(1, emitted("UPDATE_BALANCE").size());
        // After destroy, the later balance answer emits neither request again.
        assertEquals(1, emitted("DO_TRANSACTION").size());
    }

    @Test
    @Config(shadows = CardGatt.class)
    public void reconnectsTheCardThatTheBalanceUpdateDroppedAndSignsOnIt() throws Exception {
        store(list(coin("3C", "0xE0")), list(balances("3C", "0xE0", "1")));
        SetupDeviceModule setup = connectCard();
        onEvent("PREPARE_SIGN_DATA", d -> reply("PREPARE_SIGN_DATA", "success", "0aff"));
        onEvent("GET_BALANCE", d -> reply("GET_BALANCE", "success", list(balances("3C", "0xE0", "1"))));
        onEvent("UPDATE_BALANCE", d -> reply("UPDATE_BALANCE", "success", null));
        TransactionModule tx = module(TransactionModule.class);
        tx.initModule();
        tx.initSendProcess("0", "0.1", "0xE0", "0xAB", "", "3C", "210000", ok, err);
        Calls sent = new Calls(), failed = new Calls();
        tx.confirmSend(sent, failed);
        idle();
        assertEquals(1, emitted("DO_TRANSACTION").size());
        // The card is disconnected while DO_TRANSACTION is still waiting for its answer.
        assertFalse(activity.isConnected());

        Calls reconnected = new Calls();
        setup.connectDevice(Card.ADDRESS, reconnected, new Calls());
        idle();
        assertEquals(1, reconnected.count());
        // The reconnected card answers a command with status 9000 and the output data.
        assertEquals(map("status", "9000", "outputData", "8032000000"), run("BLE_CMD", "success", "8032000000", ""));
        answer("DO_TRANSACTION", "success", map("txId", "t1"));
        // The waiting transaction's success reaches the sent callback once.
        assertEquals(1, sent.count());
        assertEquals(0, failed.count());
    }
}
