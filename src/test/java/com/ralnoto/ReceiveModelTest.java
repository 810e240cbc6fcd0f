/*
 * Checks ReceiveModel's rules directly on stored data, and the SYNC_KEYID answer through
 * GenerateAddressModule. newAddress builds the key id that follows a coin's newest address; a
 * token uses its ether coin's key ids, and a coin with nothing stored gives "". isAllowNewAddress
 * counts how many of the five newest addresses of a coin appear in that coin's stored transaction
 * history. A synced ether answer adds addresses to "3C" and rebuilds the token coin from them.
 */
package com.ralnoto;

import static com.ralnoto.ReceiveAddressTest.TOKEN;
import static com.ralnoto.ReceiveAddressTest.addresses;
import static com.ralnoto.ReceiveAddressTest.coin;
import static com.ralnoto.ReceiveAddressTest.store;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.Arguments;
import com.ralnoto.entity.HDWalletDao;
import com.ralnoto.model.HistoryModel;
import com.ralnoto.model.ReceiveModel;
import com.ralnoto.reactNativeViews.GenerateAddressModule;

import org.junit.Test;

public class ReceiveModelTest extends AppTest {

    @Test
    public void nextKeyIdFollowsTheNewestAddressAndEtherForItsTokens() {
        // Account "01" with addresses at 0008 and 0009, so the next key id is coin "00", account
        // "01", chain "00", index 000a, in lower-case hex.
        store(activity, map("coinType", "00", "account", list(map("index", "01", "chain", list(map("index", "00",
                "address", list(map("index", "0008", "value", "b8"), map("index", "0009", "value", "b9"))))))),
                coin("3C", 0, "e0", "e1"), coin(TOKEN, 0, "e0", "e1"));
        ReceiveModel model = new ReceiveModel(activity);
        assertEquals("000100000a", model.newAddress("00"));
        // A token key id starts with "3C" and follows the ether coin's newest index, 1.
        assertEquals("3C00000002", model.newAddress(TOKEN));
        // "02" is not stored, so there is no key id to follow.
        assertEquals("", model.newAddress("02"));
    }

    @Test
    public void newAddressWhileFewerThanFiveOfTheFiveNewestAreUnused() {
        store(activity, coin("00", 0, "b0", "b1", "b2", "b3", "b4", "b5"), coin("02", 0, "l0", "l1"));
        ReceiveModel model = new ReceiveModel(activity);
        HistoryModel history = new HistoryModel(activity);
        // b0 is older than the five newest; b5 is in another coin's history.
        history.addTxHistory(Arguments.makeNativeMap(map("data", list(map("coinType", "00", "address", "b0"),
                map("coinType", "02", "address", "b5")))));
        assertFalse(model.isAllowNewAddress("00"));
        assertTrue(model.isAllowNewAddress("02"));

        history.deleteTxHistoryByCoinType("00");
        // With b1 used, four of the five are unused, which allows a new address.
        history.addTxHistory(Arguments.makeNativeMap(map("data", list(map("coinType", "00", "address", "b1")))));
        assertTrue(model.isAllowNewAddress("00"));
        history.deleteTxHistoryByCoinType("00");
        assertFalse(model.isAllowNewAddress("00"));
    }

    @Test
    public void syncedEtherAddressesRebuildTheTokens() {
        store(activity, coin("3C", 0, "e0", "e1"), coin(TOKEN, 0, "e0", "e1"), coin("00", 0, "b0"));
        GenerateAddressModule receive = module(GenerateAddressModule.class);
        receive.initModule();
        // This starts the chain; the test then answers SYNC_KEYID directly.
        receive.generateNewAddress("3C", new Calls(), new Calls());
        idle();
        answer("SYNC_KEYID", "success", list(coin("3C", 2, "e2", "e3")));
        // The token coin is rebuilt from the four ether addresses, newest e3 labelled "4" (index 3
        // plus one), and keeps a single HD wallet row.
        assertEquals(list("e3", "e2", "e1", "e0"), addresses(activity, TOKEN));
        assertEquals("4", new ReceiveModel(activity).getWalletsByKeyIdDesc(TOKEN).get(0).getLabel());
        assertEquals(1, ((MainApplication) activity.getApplication()).getDaoSession().getHDWalletDao()
                .queryBuilder().where(HDWalletDao.Properties.CoinType.eq(TOKEN)).count());

        answer("SYNC_KEYID", "success", list(coin("00", 1, "b1")));
        assertEquals(list("b1", "b0"), addresses(activity, "00"));
        // A sync for "00" adds b1 and leaves the token coin's four addresses as they were.
        assertEquals(4, addresses(activity, TOKEN).size());
    }
}
