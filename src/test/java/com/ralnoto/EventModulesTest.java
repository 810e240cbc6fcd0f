/*
 * Calls each request method of WalletModule, SettingModule, PaymentModule, HistoryModule and
 * FirmwareUpdateModule, and compares the flat list of emitted event names and data with what each
 * module's code builds. bean fills request beans by reflection. sent flushes the looper, then
 * drains the shared events list, so each test checks exactly the events its own calls produced, in
 * emission order.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;

import com.ralnoto.bean.*;
import com.ralnoto.rn.*;
import com.ralnoto.utils.SharedPreferencesUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

/** Each request method of the event modules reaches JS with the payload its code builds. */
public class EventModulesTest extends AppTest {

    /** A bean with these fields set; some beans have no setters (JS-side data). */
    static <T> T bean(Class<T> type, Object... fieldsAndValues) throws Exception {
        // The bean type needs a no-argument constructor. Fields are set directly, so setters are
        // bypassed, and an unknown field name throws NoSuchFieldException.
        T bean = type.getDeclaredConstructor().newInstance();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Field field = type.getDeclaredField((String) fieldsAndValues[i]);
            field.setAccessible(true);
            field.set(bean, fieldsAndValues[i + 1]);
        }
        return bean;
    }

    /** The events emitted since the last call, as name, {data: ...} or null, name, ... */
    private List<Object> sent() {
        // Runs pending main-looper work first, so emits posted by the modules are in events.
        idle();
        List<Object> sent = new ArrayList<>();
        for (Object[] event : events) {
            // An event with no payload contributes null in place of its data.
            sent.addAll(Arrays.asList(event[0], event[1] == null ? null : asMap(event[1]).get("data")));
        }
        // Cleared so the next call returns only newer events.
        events.clear();
        return sent;
    }

    @Test
    public void walletModuleRequests() throws Exception {
        WalletModule wallet = module(WalletModule.class);
        wallet.createWallet(bean(CreateWallet.class, "strength", 12));
        wallet.finishBackup(bean(FinishBackup.class, "checksum", 4660));
        // The bean's isCreateWallet field is sent under the key isCreate.
        wallet.recoverWallet(bean(RecoverWallet.class, "mnemonicType", "12", "mnemonic", "a b", "isCreateWallet", true));
        wallet.genMnemonic(bean(CreateWallet.class, "strength", 18));
        wallet.newAddress(bean(NewAddress.class, "keyId", "00000001"));
        wallet.syncAddress(Arrays.asList("3C000003", "00000002"));
        // A coin with no addresses set is sent with an empty list.
        wallet.getAddressesBalance(Arrays.asList(bean(AddressBalance.class, "coinType", "00"),
                bean(AddressBalance.class, "coinType", "3C", "addresses", list("0xa", "0xb"))));
        wallet.setupAccount();
        // Empty coin codes are dropped. A list with none left, an empty list, or no list at all
        // sends no data.
        wallet.setupAccount(Arrays.asList("00", "", "3C"));
        wallet.setupAccount(Arrays.asList(""));
        wallet.setupAccount(new ArrayList<>());
        assertEquals(list("CREATE_WALLET", map("strength", 12), "FINISH_BACKUP", map("checksum", 4660),
                "RECOVER_WALLET", map("mnemonicType", "12", "mnemonic", "a b", "isCreate", true),
                "GEN_MNEMONIC", map("strength", 18), "NEW_ADDRESS", map("keyId", "00000001"),
                "SYNC_KEYID", list("3C000003", "00000002"),
                "GET_BALANCE", list(map("coinType", "00", "addresses", list()), map("coinType", "3C", "addresses", list("0xa", "0xb"))),
                "SETUP_ACCOUNT", null, "SETUP_ACCOUNT", map("coinCode", list("00", "3C")),
                "SETUP_ACCOUNT", null, "SETUP_ACCOUNT", null), sent());
    }

    @Test
    public void settingModuleRequests() throws Exception {
        SettingModule setting = module(SettingModule.class);
        // The stored device name overrides the one set on the RegisterDevice bean.
        SharedPreferencesUtils.restoreUserDeviceNamePref(activity, "my phone");
        setting.getCardInfo();
        setting.registerDevice(bean(RegisterDevice.class, "password", "123456", "deviceName", "other"));
        setting.resetPair();
        setting.cancelAPDU();
        setting.updateKeyId(Arrays.asList("00000005", "3C000001"));
        setting.getPairingPassword();
        setting.getPairedDevices();
        setting.removePairedDevices(Arrays.asList("app-1", "app-2"));
        // A null list sends an empty removeAppId list.
        setting.removePairedDevices(null);
        setting.freezePairing();
        setting.unfreezePairing();
        setting.showFullAddress(true);
        assertEquals(list("GET_CARD_INFO", null, "REGISTER_DEVICE", map("password", "123456", "deviceName", "my phone"),
                "RESET_PAIR", null, "CANCEL_APDU", null, "UPDATE_KEYID", list("00000005", "3C000001"),
                "GET_PAIR_PWD", null, "GET_PAIRED_DEVICES", null,
                "REMOVE_DEVICE", map("removeAppId", list("app-1", "app-2")), "REMOVE_DEVICE", map("removeAppId", list()),
                "FREEZE_PAIR", null, "UNFREEZE_PAIR", null, "SHOW_FULL_ADDRESS", map("showFullAddress", true)), sent());
    }

    @Test
    public void paymentModuleRequests() throws Exception {
        PaymentModule payment = module(PaymentModule.class);
        LinkedHashMap<String, String> from = new LinkedHashMap<>();
        from.put("1a", "00000000");
        // The LinkedHashMap keeps address order. The padded, mixed-case address shows which
        // payloads trim or lowercase.
        from.put(" 0xAb ", "3C000000000A");
        PrepSignData data = bean(PrepSignData.class, "readType", "00", "txFee", "0.1", "fromAddress", from,
                "toAddress", " 0xDe ", "changeAddress", "1c", "amount", "0.5", "destinationTag", 7);
        // Duplicates in the coin list are passed on as given.
        payment.getExchangeRate(Arrays.asList("00", "00", "3C"));
        payment.getTransferInfo(bean(TransferAddress.class, "params", "p=1"));
        payment.getTransactionFee(bean(TransactionFee.class, "readType", "3C"));
        payment.getUnspent(bean(Unspent.class, "readType", "00", "fromAddress", Arrays.asList("1a", "1b")));
        // This overload, given a CalcTxFee, sends GET_CALCULATING_FEE and renames the utxo fields
        // outputNo and scriptHex to output_no and script_hex.
        payment.getTransactionFee(bean(CalcTxFee.class, "readType", "00", "amount", "0.5", "feeRate", "12", "isMax", false,
                "utxoses", list(bean(Utxos.class, "address", "1a", "txId", "t", "outputNo", "1", "value", "0.7", "scriptHex", "76"))));
        payment.getEstGas("0xde");
        // BTC, LTC and BCH send the same payload. Each from entry becomes an address/keyId pair,
        // and destinationTag is left out.
        payment.prepSignDataByBtc(data);
        payment.prepSignDataByLtc(data);
        payment.prepSignDataByBch(data);
        // ETH sends only the " 0xAb " entry as its from address, trimmed and lowercased. It also
        // sends a trimmed, lowercased to address, no change address, and key id 3C000000000A
        // shortened to 3C0000000A.
        payment.prepSignDataByEth(data);
        // XRP keeps the addresses as given, the 12-character key id and the destination tag.
        payment.prepSignDataByXrp(data);
        // With coinType "C2:0xd", the 12-character key id is shortened as for ETH. With "00", key
        // ids pass unchanged.
        payment.doTransaction(bean(Transaction.class, "coinType", "C2:0xd", "keyId", from));
        payment.doTransaction(bean(Transaction.class, "coinType", "00", "keyId", from));
        payment.cancelTransaction();
        String sign = "PREPARE_SIGN_DATA";
        Object utxoSign = map("readType", "00", "txFee", "0.1", "fromAddress", list(map("address", "1a", "keyId", "00000000"),
                map("address", " 0xAb ", "keyId", "3C000000000A")), "toAddress", " 0xDe ", "changeAddress", "1c", "amount", "0.5");
        assertEquals(list("GET_EXCHANGE_RATE", list("00", "00", "3C"), "GET_TRANSFER_INFO", map("params", "p=1"),
                "GET_TX_FEE", map("readType", "3C"), "GET_UTXO", map("readType", "00", "fromAddress", list("1a", "1b")),
                "GET_CALCULATING_FEE", map("readType", "00", "amount", "0.5", "feeRate", "12", "isMax", false, "utxos",
                        list(map("address", "1a", "txId", "t", "output_no", "1", "value", "0.7", "script_hex", "76"))),
                "GET_EST_GAS", map("address", "0xde"),
                sign, utxoSign, sign, utxoSign, sign, utxoSign, sign, map("readType", "00", "txFee", "0.1", "fromAddress", "0xab", "toAddress", "0xde",
                        "amount", "0.5", "keyId", "3C0000000A"),
                sign, map("readType", "00", "txFee", "0.1", "fromAddress", " 0xAb ", "toAddress", " 0xDe ",
                        "amount", "0.5", "keyId", "3C000000000A", "destinationTag", 7),
                "DO_TRANSACTION", map("coinType", "C2:0xd", "inputsInfo", list("00000000", "3C0000000A")),
                "DO_TRANSACTION", map("coinType", "00", "inputsInfo", list("00000000", "3C000000000A")), "CANCEL_TX", null), sent());
    }

    @Test
    public void historyModuleRequests() throws Exception {
        HistoryModule history = module(HistoryModule.class);
        history.getTxHistory(Arrays.asList(bean(TxHistoryData.class, "coinType", "00", "addresses", list("1a", "1b")),
                bean(TxHistoryData.class, "coinType", "3C")));
        assertEquals(list("GET_TX_HISTORY", list(map("coinType", "00", "addresses", list("1a", "1b")),
                map("coinType", "3C", "addresses", list()))), sent());
    }

    @Test
    public void firmwareUpdateModuleRequests() {
        FirmwareUpdateModule firmware = module(FirmwareUpdateModule.class);
        firmware.checkAppletExist();
        // The SE version string is passed through unchanged as cardSEVersion.
        firmware.checkSeUpdate("0xC8");
        firmware.seFirmwareUpdate("card-1", "0xC8", "ota");
        assertEquals(list("IS_APPLET_EXIST", null, "IS_NEED_FIRMWARE_UPDATE", map("cardSEVersion", "0xC8"),
                "FIRMWARE_UPDATE", map("cardId", "card-1", "cardSEVersion", "0xC8", "otaCode", "ota")), sent());
    }
}
