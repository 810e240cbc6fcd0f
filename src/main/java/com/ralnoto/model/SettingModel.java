/*
 * Holds DAOs for the app's greenDAO tables and manages paired-device rows and a full local reset.
 * addPairedDevices saves device rows built from a React Native map without removing existing ones,
 * while deletePairedDevices and clearData wipe tables. clearData empties all nine tables held
 * here, then passes empty, null or false values to the SharedPreferencesUtils restore helpers.
 */
package com.ralnoto.model;

import android.content.Context;

import com.ralnoto.MainApplication;
import com.ralnoto.entity.AccountDao;
import com.ralnoto.entity.AddressDao;
import com.ralnoto.entity.ChainDao;
import com.ralnoto.entity.CurrencyTypeDao;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.entity.ExchangeRateDao;
import com.ralnoto.entity.HDWalletDao;
import com.ralnoto.entity.PairedDevice;
import com.ralnoto.entity.PairedDeviceDao;
import com.ralnoto.entity.TxHistoryDao;
import com.ralnoto.entity.WalletDao;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedList;
import java.util.List;

public class SettingModel {

    private HDWalletDao hdWalletDao;
    private AccountDao accountDao;
    private ChainDao chainDao;
    private AddressDao addressDao;
    private WalletDao walletDao;
    private ExchangeRateDao exchangeRateDao;
    private TxHistoryDao txHistoryDao;
    private PairedDeviceDao pairedDeviceDao;
    private CurrencyTypeDao currencyTypeDao;
    private Context context;

    /**
     * The application context must be a MainApplication; every DAO comes from its shared
     * DaoSession.
     */
    public SettingModel(Context context) {
        this.context = context;
        DaoSession daoSession = ((MainApplication) context.getApplicationContext()).getDaoSession();
        hdWalletDao = daoSession.getHDWalletDao();
        accountDao = daoSession.getAccountDao();
        chainDao = daoSession.getChainDao();
        addressDao = daoSession.getAddressDao();
        walletDao = daoSession.getWalletDao();
        exchangeRateDao = daoSession.getExchangeRateDao();
        txHistoryDao = daoSession.getTxHistoryDao();
        pairedDeviceDao = daoSession.getPairedDeviceDao();
        currencyTypeDao = daoSession.getCurrencyTypeDao();
    }

    /**
     * Expects a "data" array whose entries are maps with "appId" and "deviceName" string keys.
     */
    public void addPairedDevices(ReadableMap readableMap) {
        List<PairedDevice> pairedDevices = new LinkedList<>();
        ReadableArray allDevices = readableMap.getArray("data");
        for (int i = 0; i < allDevices.size(); i++) {
            String appID = allDevices.getMap(i).getString("appId");
            String deviceName = allDevices.getMap(i).getString("deviceName");
            PairedDevice pairedDevice = new PairedDevice();
            pairedDevice.setAppId(appID);
            pairedDevice.setDeviceName(deviceName);
            pairedDevices.add(pairedDevice);
        }
        // An empty array writes nothing; otherwise all devices are saved in one transaction, so a
        // failure stores none of them.
        if (!pairedDevices.isEmpty()) {
            pairedDeviceDao.saveInTx(pairedDevices);
        }
    }

    public void deletePairedDevices() {
        pairedDeviceDao.deleteAll();
    }

    /**
     * Removes every row from the nine tables this class holds, then resets the account digest, the
     * connected device and two boolean flags in preferences.
     */
    public void clearData() {
        addressDao.deleteAll();
        chainDao.deleteAll();
        accountDao.deleteAll();
        hdWalletDao.deleteAll();
        walletDao.deleteAll();
        exchangeRateDao.deleteAll();
        txHistoryDao.deleteAll();
        pairedDeviceDao.deleteAll();
        currencyTypeDao.deleteAll();

        // Preferences are reset only after all table deletes, so an exception in a delete leaves
        // them untouched.
        SharedPreferencesUtils.restoreAccountDigestPref(context, "");
        SharedPreferencesUtils.restoreConnectDevicePref(context, null);
        SharedPreferencesUtils.restoreExistWalletPref(context, false);
        SharedPreferencesUtils.restoreCardRecognizedPref(context, false);
    }
}
