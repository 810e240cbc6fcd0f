/*
 * Checks GenerateAddressModule's chain for a new receive address on wallets stored as the
 * create-wallet flow stores them. generateNewAddress sends the coin's five newest addresses in
 * GET_TX_HISTORY, and a new address is asked for with NEW_ADDRESS only while fewer than five of
 * them are unused. The card's answer is stored, passed to the success callback and followed by a
 * balance request. For ether, the new address also appears under the token coin that shares its
 * addresses. The static helpers are reused by ReceiveModelTest.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.ralnoto.entity.Wallet;
import com.ralnoto.model.WalletModel;
import com.ralnoto.reactNativeViews.GenerateAddressModule;

import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ReceiveAddressTest extends AppTest {
    /**
     * A "C2:" token coin type, which is ether family according to SendRulesTest, stored here with
     * the same addresses as "3C".
     */
    static final String TOKEN = "C2:0xdac17f958d2ee523a2206206994597c13d831ec7";

    /** A coin of a card's answer: account "00", chain "00", addresses from index first on. */
    static Map<String, Object> coin(String coinType, int first, String... values) {
        List<Object> addresses = list();
        for (int i = 0; i < values.length; i++) {
            // Lower-case hex index counting from first, so first 6 gives "0006" for the first
            // value.
            addresses.add(map("index", String.format("%04x", first + i), "value", values[i]));
        }
        return map("coinType", coinType, "account", list(map("index", "00", "chain", list(map("index", "00", "address", addresses)))));
    }

    /** Stores the coins as the create-wallet flow stores a RECOVER_WALLET answer. */
    static void store(Context context, Object... coins) {
        WalletModel model = new WalletModel(context);
        // Clearing the HD wallets first makes each call replace the stored tree; addWallets then
        // builds wallet rows from the tree just added.
        model.deleteHdWallets();
        model.addHdWallets(Arguments.makeNativeMap(map("data", list(coins))));
        model.addWallets();
    }

    static List<Object> addresses(Context context, String coinType) {
        List<Object> found = list();
        // Addresses come back newest key id first, for example e2, e1, e0.
        for (Wallet wallet : new WalletModel(context).getWalletsByKeyIdDesc(coinType)) {
            found.add(wallet.getAddress());
        }
        return found;
    }

    private Object last(String event) {
        List<Object> found = emitted(event);
        return found.get(found.size() - 1);
    }

    @Test
    public void generatesANewAddressForABtcCoinAndForEtherWithItsTokens() {
        store(activity, coin("00", 0, "b0", "b1", "b2", "b3", "b4", "b5"), coin("3C", 0, "e0", "e1"),
                coin(TOKEN, 0, "e0", "e1"), coin("02", 0, "l0", "l1", "l2", "l3", "l4"));
        GenerateAddressModule receive = module(GenerateAddressModule.class);
        receive.initModule();
        Calls ok = new Calls();
        Calls failed = new Calls();

        receive.generateNewAddress("00", ok, failed);
        idle();
        // Only the five newest addresses are checked, so b0 is left out.
        assertEquals(map("data", list(map("coinType", "00", "addresses", list("b5", "b4", "b3", "b2", "b1")))),
                last("GET_TX_HISTORY"));
        // b3 is used, leaving four of the five unused, so a new address is requested after b5's
        // index 0005.
        answer("GET_TX_HISTORY", "success", list(map("coinType", "00", "address", "b3")));
        assertEquals(map("data", map("keyId", "0000000006")), last("NEW_ADDRESS"));
        answer("NEW_ADDRESS", "success", list(coin("00", 6, "b6")));
        // The label "7" is the new index 6 plus one.
        assertEquals(map("keyId", "0000000006", "address", "b6", "coinType", "00", "currency", "0", "label", "7"), ok.arg(0));
        answer("GET_BALANCE", "success", list(map("coinType", "00", "balances", list(map("address", "b6", "balance", "0.5")))));
        // The coin balance comes from b6 alone, the only address in the balance answer.
        assertEquals(map("coinType", "00", "balance", "0.5"), asList(asMap(last("UPDATE_BALANCE")).get("data")).get(0));

        receive.generateNewAddress("3C", ok, failed);
        idle();
        answer("GET_TX_HISTORY", "success", list());
        // "3C" has just two addresses, so an empty history still allows a new one, at index 2.
        assertEquals(map("data", map("keyId", "3C00000002")), last("NEW_ADDRESS"));
        answer("NEW_ADDRESS", "success", list(coin("3C", 2, "e2")));
        assertEquals("e2", asMap(ok.arg(0)).get("address"));
        assertEquals(list("e2", "e1", "e0"), addresses(activity, "3C"));
        // The token coin gets the new ether address too.
        assertEquals(list("e2", "e1", "e0"), addresses(activity, TOKEN));

        // All five newest addresses of "02" are unused: no NEW_ADDRESS.
        receive.generateNewAddress("02", ok, failed);
        idle();
        answer("GET_TX_HISTORY", "success", list());
        // Five unused addresses out of five: the count stays at the two earlier requests.
        assertEquals(2, emitted("NEW_ADDRESS").size());

        receive.generateNewAddress("00", ok, failed);
        idle();
        answer("GET_TX_HISTORY", "success", list(map("coinType", "00", "address", "b6")));
        // b6 is used, so the next key id follows b6 at index 7.
        assertEquals(map("data", map("keyId", "0000000007")), last("NEW_ADDRESS"));
        answer("NEW_ADDRESS", "failed", null);
        assertEquals(1, failed.count());
        // Only the failed NEW_ADDRESS reaches the failure callback; the two earlier successes
        // account for the ok count.
        assertEquals(2, ok.count());

        receive.destroy();
        answer("NEW_ADDRESS", "failed", null);
        // After destroy, a failed answer no longer calls the failure callback.
        assertEquals(1, failed.count());
    }
}
