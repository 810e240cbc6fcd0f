/*
 * Exercises WalletModel directly: store() feeds a SETUP_ACCOUNT-shaped list through addHdWallets
 * and addWallets. The tests read the tables back as strings with CreateWalletTest's wallets() and
 * tree(). They cover key ids built from the coin, account, chain and address indexes, balance
 * rounding, totals per coin, and deleting every branch of a coin type.
 */
package com.ralnoto;

import static com.ralnoto.CreateWalletTest.TWO_COINS;
import static com.ralnoto.CreateWalletTest.coin;
import static com.ralnoto.CreateWalletTest.tree;
import static com.ralnoto.CreateWalletTest.wallets;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.Arguments;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.model.ReceiveModel;
import com.ralnoto.model.WalletModel;

import java.util.HashSet;

import org.junit.Test;

public class WalletModelTest extends AppTest {
    private WalletModel store(Object coins) {
        WalletModel model = new WalletModel(rn);
        model.addHdWallets(Arguments.makeNativeMap(map("data", coins)));
        model.addWallets();
        return model;
    }

    @Test
    public void keyIdsJoinTheIndexesLabelsCountFromTheHexIndexAndOneKeyIdGoesUpPerCoin() {
        WalletModel model = store(list(
                map("coinType", "00", "account", list(map("index", "02", "chain", list(map("index", "01",
                        "address", list(map("index", "0009", "value", "1A"), map("index", "00FF", "value", "1B"))))))),
                coin("3C", "0001", "0xA"), coin("3CC2", "0005", "0xA"),
                map("coinType", "90", "account", list())));
        DaoSession db = ((MainApplication) activity.getApplication()).getDaoSession();
        // Address 0009 under account 02 and chain 01 gives key id 0002010009, index 9 and label
        // 10; address 00FF gives 255 and 256. Coin 90, with no accounts, still gets a row with
        // null fields.
        assertEquals("00 9 0002010009 10 1A 0 00;00 255 00020100FF 256 1B 0 00;3C 1 3C00000001 2 0xA 0 3C;"
                + "3CC2 5 3CC200000005 6 0xA 0 3CC2;90 null null null null 0 90;", wallets(db));
        // Only the highest key id of coin 00 and the key id of 3CC2 are listed. Coin 3C, which
        // shares address 0xA with 3CC2, and coin 90 give none, and size 2 shows there are no
        // duplicates that the set would hide.
        assertEquals(new HashSet<>(list("00020100FF", "3CC200000005")), new HashSet<>(model.getAddressLastKeyIds()));
        assertEquals(2, model.getAddressLastKeyIds().size());
    }

    @Test
    public void balancesKeepSevenDecimalsAnAbsentAddressKeepsItsBalanceAndTotalsArePerCoin() {
        WalletModel model = store(TWO_COINS);
        model.updateWalletCurrency(Arguments.makeNativeMap(map("data", list(
                map("coinType", "00", "balances", list(map("address", "1BtcA", "balance", "12345678.123456789"),
                        map("address", "1BtcB", "balance", "0.4"))),
                map("coinType", "3C", "balances", list(map("address", "0xEth", "balance", "1E-7"))),
                map("coinType", "02", "balances", list(map("address", "LtcA", "balance", "9")))))));
        model.updateWalletCurrency(Arguments.makeNativeMap(map("data", list(
                map("coinType", "00", "balances", list(map("address", "1BtcB", "balance", "0.00000004")))))));
        DaoSession db = ((MainApplication) activity.getApplication()).getDaoSession();
        // 12345678.123456789 rounds to 12345678.1234568, and 1E-7 rounds to 0.0000001. Coin 02 has
        // no stored wallet, so LtcA is dropped. The second update names only 1BtcB, whose
        // 0.00000004 rounds to 0, and 1BtcA keeps its balance.
        assertEquals("00 0 0000000000 1 1BtcA 12345678.1234568 00;00 10 000000000A 11 1BtcB 0 00;"
                + "3C 0 3C00000000 1 0xEth 0.0000001 3C;", wallets(db));
        // Totals add up each coin's wallets, so coin 00 is 12345678.1234568 plus 0.
        assertEquals(map("00", 12345678.1234568, "3C", 1.0E-7), model.getTotalCurrencyMap());
    }

    @Test
    public void accountsSharingAChainIndexKeepTheirAddressesAChainWithoutAddressesHasNoTotalAndDeletesTakeEveryBranch() {
        Object twoAccounts = map("coinType", "00", "account", list(
                map("index", "00", "chain", list(map("index", "00", "address", list(map("index", "0000", "value", "1A"))),
                        map("index", "01", "address", list(map("index", "0000", "value", "1C"))))),
                map("index", "01", "chain", list(map("index", "00", "address", list(map("index", "0000", "value", "1B")))))));
        WalletModel model = store(list(twoAccounts, map("coinType", "02", "account", list(map("index", "00",
                "chain", list(map("index", "00", "address", list())))))));
        DaoSession db = ((MainApplication) activity.getApplication()).getDaoSession();
        // Accounts 00 and 01 both have a chain 00, yet each keeps its own address.
        assertEquals("00 a00 c00 0000=1A c01 0000=1C a01 c00 0000=1B;02 a00 c00;", tree(db));
        // Coin 02's chain holds no address, so only coin 00 has a total.
        assertEquals(1, model.getTotalWallets(model.getTotalCurrencyMap()).size());

        new ReceiveModel(rn).deleteHdWalletsByTokenType("00");
        assertEquals("02 a00 c00;", tree(db));
        store(list(twoAccounts)).deleteHdWalletsByTokenType("00");
        assertEquals("02 a00 c00;", tree(db));
        // Storing coin 00 again and deleting it through the model that stored it removes all three
        // of its chains, leaving only the single chain of coin 02.
        assertEquals(1, db.getChainDao().count());
    }
}
