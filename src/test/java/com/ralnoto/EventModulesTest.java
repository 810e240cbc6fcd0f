package com.ralnoto;

import static org.junit.Assert.assertEquals;

import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.CalcTxFee;
import com.ralnoto.bean.CreateWallet;
import com.ralnoto.bean.FinishBackup;
import com.ralnoto.bean.NewAddress;
import com.ralnoto.bean.PrepSignData;
import com.ralnoto.bean.RecoverWallet;
import com.ralnoto.bean.RegisterDevice;
import com.ralnoto.bean.Transaction;
import com.ralnoto.bean.TransactionFee;
import com.ralnoto.bean.TransferAddress;
import com.ralnoto.bean.TxHistoryData;
import com.ralnoto.bean.Unspent;
import com.ralnoto.bean.Utxos;
import com.ralnoto.rn.FirmwareUpdateModule;
import com.ralnoto.rn.HistoryModule;
import com.ralnoto.rn.PaymentModule;
import com.ralnoto.rn.SettingModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.utils.SharedPreferencesUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import org.junit.Test;

/** Each request method of the event modules reaches JS with the payload its code builds. */
public class EventModulesTest extends AppTest {

    /** A bean with its fields set, setters or not (some beans have none: JS-side data). */
    static <T> T bean(Class<T> type, Object... fieldsAndValues) throws Exception {
        T bean = type.getDeclaredConstructor().newInstance();
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            Field field = type.getDeclaredField((String) fieldsAndValues[i]);
            field.setAccessible(true);
            field.set(bean, fieldsAndValues[i + 1]);
        }
        return bean;
    }

    /** The emitted events since the last call, as name, data, name, data... */
    private List<Object> sent() {
        idle();
        List<Object> sent = new ArrayList<>();
        for (Object[] event : events) {
            sent.addAll(Arrays.asList(event));
        }
        events.clear();
        return sent;
    }

    private static Object data(Object data) {
        return map("data", data);
    }

    @Test
    public void walletModuleRequests() throws Exception {
        WalletModule wallet = module(WalletModule.class);
        wallet.createWallet(bean(CreateWallet.class, "strength", 12));
        wallet.finishBackup(bean(FinishBackup.class, "checksum", 4660));
        wallet.recoverWallet(bean(RecoverWallet.class, "mnemonicType", "12", "mnemonic", "abandon about",
                "isCreateWallet", true));
        wallet.genMnemonic(bean(CreateWallet.class, "strength", 18));
        wallet.newAddress(bean(NewAddress.class, "keyId", "00000001"));
        wallet.syncAddress(Arrays.asList("3C000003", "00000002"));
        wallet.getAddressesBalance(Arrays.asList(bean(AddressBalance.class, "coinType", "00"),
                bean(AddressBalance.class, "coinType", "3C", "addresses", list("0xa", "0xb"))));
        assertEquals(list("CREATE_WALLET", data(map("strength", 12)),
                "FINISH_BACKUP", data(map("checksum", 4660)),
                "RECOVER_WALLET", data(map("mnemonicType", "12", "mnemonic", "abandon about", "isCreate", true)),
                "GEN_MNEMONIC", data(map("strength", 18)),
                "NEW_ADDRESS", data(map("keyId", "00000001")),
                "SYNC_KEYID", data(list("3C000003", "00000002")),
                "GET_BALANCE", data(list(map("coinType", "00", "addresses", list()),
                        map("coinType", "3C", "addresses", list("0xa", "0xb"))))), sent());

        wallet.setupAccount();
        wallet.setupAccount(Arrays.asList("00", "", "3C"));
        wallet.setupAccount(Arrays.asList(""));
        wallet.setupAccount(new ArrayList<>());
        assertEquals(list("SETUP_ACCOUNT", null, "SETUP_ACCOUNT", data(map("coinCode", list("00", "3C"))),
                "SETUP_ACCOUNT", null, "SETUP_ACCOUNT", null), sent());
    }

    @Test
    public void settingModuleRequests() throws Exception {
        SettingModule setting = module(SettingModule.class);
        SharedPreferencesUtils.restoreUserDeviceNamePref(activity, "my phone");
        setting.getCardInfo();
        setting.registerDevice(bean(RegisterDevice.class, "password", "123456", "deviceName", "ignored"));
        setting.resetPair();
        setting.cancelAPDU();
        setting.updateKeyId(Arrays.asList("00000005", "3C000001"));
        setting.getPairingPassword();
        setting.getPairedDevices();
        setting.removePairedDevices(Arrays.asList("app-1", "app-2"));
        setting.removePairedDevices(null);
        setting.freezePairing();
        setting.unfreezePairing();
        setting.showFullAddress(true);
        assertEquals(list("GET_CARD_INFO", null,
                "REGISTER_DEVICE", data(map("password", "123456", "deviceName", "my phone")),
                "RESET_PAIR", null, "CANCEL_APDU", null,
                "UPDATE_KEYID", data(list("00000005", "3C000001")),
                "GET_PAIR_PWD", null, "GET_PAIRED_DEVICES", null,
                "REMOVE_DEVICE", data(map("removeAppId", list("app-1", "app-2"))),
                "REMOVE_DEVICE", data(map("removeAppId", list())),
                "FREEZE_PAIR", null, "UNFREEZE_PAIR", null,
                "SHOW_FULL_ADDRESS", data(map("showFullAddress", true))), sent());
    }

    @Test
    public void paymentModuleRequests() throws Exception {
        PaymentModule payment = module(PaymentModule.class);
        LinkedHashMap<String, String> from = new LinkedHashMap<>();
        from.put("1first", "00000000");
        from.put(" 0xAbC ", "3C000000000A");
        PrepSignData sign = bean(PrepSignData.class, "readType", "00", "txFee", "0.0001", "fromAddress", from,
                "toAddress", " 0xDeF ", "changeAddress", "1change", "amount", "0.5", "destinationTag", 7);
        payment.getExchangeRate(Arrays.asList("00", "00", "3C"));
        payment.getTransferInfo(bean(TransferAddress.class, "params", "p=1"));
        payment.getTransactionFee(bean(TransactionFee.class, "readType", "3C"));
        payment.getUnspent(bean(Unspent.class, "readType", "00", "fromAddress", Arrays.asList("1a", "1b")));
        payment.getTransactionFee(bean(CalcTxFee.class, "readType", "00", "amount", "0.5", "feeRate", "12",
                "isMax", false, "utxoses", list(bean(Utxos.class, "address", "1a", "txId", "tx",
                        "outputNo", "1", "value", "0.7", "scriptHex", "76a9"))));
        payment.getEstGas("0xdef");
        payment.prepSignDataByBtc(sign);
        payment.prepSignDataByLtc(sign);
        payment.prepSignDataByBch(sign);
        payment.prepSignDataByEth(sign);
        payment.prepSignDataByXrp(sign);
        payment.doTransaction(bean(Transaction.class, "coinType", "C2:0xdac17f958d2ee523a2206206994597c13d831ec7",
                "keyId", from));
        payment.doTransaction(bean(Transaction.class, "coinType", "00", "keyId", from));
        payment.cancelTransaction();
        Object inputs = list(map("address", "1first", "keyId", "00000000"), map("address", " 0xAbC ", "keyId", "3C000000000A"));
        Object utxoSign = data(map("readType", "00", "txFee", "0.0001", "fromAddress", inputs, "toAddress", " 0xDeF ",
                "changeAddress", "1change", "amount", "0.5"));
        assertEquals(list("GET_EXCHANGE_RATE", data(list("00", "00", "3C")),
                "GET_TRANSFER_INFO", data(map("params", "p=1")),
                "GET_TX_FEE", data(map("readType", "3C")),
                "GET_UTXO", data(map("readType", "00", "fromAddress", list("1a", "1b"))),
                "GET_CALCULATING_FEE", data(map("readType", "00", "amount", "0.5", "feeRate", "12", "isMax", false,
                        "utxos", list(map("address", "1a", "txId", "tx", "output_no", "1", "value", "0.7", "script_hex", "76a9")))),
                "GET_EST_GAS", data(map("address", "0xdef")),
                "PREPARE_SIGN_DATA", utxoSign, "PREPARE_SIGN_DATA", utxoSign, "PREPARE_SIGN_DATA", utxoSign,
                "PREPARE_SIGN_DATA", data(map("readType", "00", "txFee", "0.0001", "fromAddress", "0xabc",
                        "toAddress", "0xdef", "amount", "0.5", "keyId", "3C0000000A")),
                "PREPARE_SIGN_DATA", data(map("readType", "00", "txFee", "0.0001", "fromAddress", " 0xAbC ",
                        "toAddress", " 0xDeF ", "amount", "0.5", "keyId", "3C000000000A", "destinationTag", 7)),
                "DO_TRANSACTION", data(map("coinType", "C2:0xdac17f958d2ee523a2206206994597c13d831ec7",
                        "inputsInfo", list("00000000", "3C0000000A"))),
                "DO_TRANSACTION", data(map("coinType", "00", "inputsInfo", list("00000000", "3C000000000A"))),
                "CANCEL_TX", null), sent());
    }

    @Test
    public void historyModuleRequests() throws Exception {
        module(HistoryModule.class).getTxHistory(Arrays.asList(bean(TxHistoryData.class, "coinType", "00", "addresses", list("1a", "1b")),
                bean(TxHistoryData.class, "coinType", "3C")));
        module(HistoryModule.class).getTxHistory(new ArrayList<>());
        assertEquals(list("GET_TX_HISTORY", data(list(map("coinType", "00", "addresses", list("1a", "1b")),
                map("coinType", "3C", "addresses", list()))), "GET_TX_HISTORY", data(list())), sent());
    }

    @Test
    public void firmwareUpdateModuleRequests() {
        FirmwareUpdateModule firmware = module(FirmwareUpdateModule.class);
        firmware.checkAppletExist();
        firmware.checkSeUpdate("0x00C8");
        firmware.seFirmwareUpdate("card-1", "0x00C8", "ota");
        assertEquals(list("IS_APPLET_EXIST", null,
                "IS_NEED_FIRMWARE_UPDATE", data(map("cardSEVersion", "0x00C8")),
                "FIRMWARE_UPDATE", data(map("cardId", "card-1", "cardSEVersion", "0x00C8", "otaCode", "ota"))), sent());
    }
}
