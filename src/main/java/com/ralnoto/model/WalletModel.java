/*
 * Keeps a local wallet store in step with payloads from the React Native bridge, using greenDAO
 * DAOs taken from the application's DaoSession. Address payloads shaped as data, coinType,
 * account, chain and address are saved as a tree of HDWallet, Account, Chain and Address rows.
 * Each level is saved, then reloaded to learn its parents' generated ids. addWallets then flattens
 * that tree into one Wallet row per address, keyed by a concatenated keyId. Balance payloads
 * update each Wallet's currency string, which the totalling methods sum per coin and multiply by
 * stored ExchangeRate rows. Coin types whose HD wallet has no accounts count as failed and are
 * refilled by addHdWalletsForFailedCoins, and coin types accepted by CurrencyConfig.isEtherFamily
 * other than "3C" are rebuilt from the addresses of the "3C" wallets.
 */
package com.ralnoto.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralnoto.MainApplication;
import com.ralnoto.bean.TotalWallet;
import com.ralnoto.config.CurrencyConfig;
import com.ralnoto.entity.Account;
import com.ralnoto.entity.AccountDao;
import com.ralnoto.entity.Address;
import com.ralnoto.entity.AddressDao;
import com.ralnoto.entity.Chain;
import com.ralnoto.entity.ChainDao;
import com.ralnoto.entity.CurrencyType;
import com.ralnoto.entity.CurrencyTypeDao;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.entity.ExchangeRate;
import com.ralnoto.entity.ExchangeRateDao;
import com.ralnoto.entity.HDWallet;
import com.ralnoto.entity.HDWalletDao;
import com.ralnoto.entity.Wallet;
import com.ralnoto.entity.WalletDao;
import com.ralnoto.utils.StringUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class WalletModel {

    private Context context;
    private HDWalletDao hdWalletDao;
    private AccountDao accountDao;
    private ChainDao chainDao;
    private AddressDao addressDao;
    private CurrencyTypeDao currencyTypeDao;
    private ExchangeRateDao exchangeRateDao;
    private WalletDao walletDao;
    /**
     * Package-visible session that every DAO field below is taken from, so detachAll and later
     * loads act on the same session.
     */
    DaoSession daoSession;

    /**
     * The application context must be a MainApplication, or the cast throws ClassCastException;
     * every DAO field is set here and never reassigned.
     */
    public WalletModel(Context context) {
        this.context = context;
        daoSession = ((MainApplication) context.getApplicationContext()).getDaoSession();
        hdWalletDao = daoSession.getHDWalletDao();
        accountDao = daoSession.getAccountDao();
        chainDao = daoSession.getChainDao();
        addressDao = daoSession.getAddressDao();
        walletDao =daoSession.getWalletDao();
        exchangeRateDao =daoSession.getExchangeRateDao();
        currencyTypeDao =daoSession.getCurrencyTypeDao();
    }

    /**
     * 同步地址，有值表示已同步
     */
    public boolean isSyncAddress(ReadableMap map) {
        // Only the count of entries in data is checked, not their contents, so a single coin entry
        // with no accounts still counts as synced.
        ReadableArray data = map.getArray("data");
        return data.size() > 0;
    }

    /**
     * Saves a full address payload: one new HDWallet and one enabled CurrencyType per coin entry,
     * then the accounts, chains and addresses beneath it. Children are first collected in maps
     * keyed by string concatenation, because their parent ids exist only after the parent rows are
     * saved; the method then saves each level, reloads it and attaches the waiting children.
     */
    public void addHdWallets(ReadableMap map) {
        HDWallet hdWallet;
        List<HDWallet> hdWallets = new LinkedList<>();
        Account account;
        List<Account> accounts = new LinkedList<>();
        Chain chain;
        List<Chain> chains = new LinkedList<>();
        Address address;
        List<Address> addresses = new LinkedList<>();
        /* 币种配置 */
        CurrencyType currencyType;
        List<CurrencyType> currencyTypes = new LinkedList<>();

        // Keys are coinType for accounts, coinType + account index for chains, and coinType +
        // account index + chain index for addresses; e.g. coin "3C", account "00", chain "00"
        // gives address key "3C0000".
        Map<String, List<Account>> accountMap = new HashMap<>();
        Map<String, List<Chain>> chainMap = new HashMap<>();
        Map<String, List<Address>> addressMap = new HashMap<>();

        //data
        ReadableArray data = map.getArray("data");
        for (int i = 0; i < data.size(); i++) {
            String coinType = data.getMap(i).getString("coinType");
            hdWallet = new HDWallet();
            hdWallet.setCoinType(coinType);
            hdWallets.add(hdWallet);

            currencyType = new CurrencyType();
            currencyType.setCoinType(coinType);
            currencyType.setEnable(true);
            // Order number is the entry's position in data, so the first coin gets 0; a payload
            // built by addHdWalletsByTokenType always gives its coin 0.
            currencyType.setOrderNumber(i);
            currencyTypes.add(currencyType);

            //account
            ReadableArray accountArray = data.getMap(i).getArray("account");
            for (int ai = 0; ai < accountArray.size(); ai++) {
                String index = accountArray.getMap(ai).getString("index");

                //保存account
                account = new Account();
                account.setAccountIndex(index);
                // The first account for a coin creates its list and later ones append, so accounts
                // keep payload order; chains and addresses below are grouped the same way.
                if (accountMap.get(coinType) == null) {
                    accountMap.put(coinType, new LinkedList<Account>());
                    accountMap.get(coinType).add(account);
                } else {
                    accountMap.get(coinType).add(account);
                }

                //chain
                ReadableArray chainArray = accountArray.getMap(ai).getArray("chain");

                //chain
                for (int ci = 0; ci < chainArray.size(); ci++) {
                    String chainIdx = chainArray.getMap(ci).getString("index");

                    //保存chain
                    chain = new Chain();
                    chain.setChainIndex(chainIdx);
                    if (chainMap.get(coinType + index) == null) {
                        chainMap.put(coinType + index, new LinkedList<Chain>());
                        chainMap.get(coinType + index).add(chain);
                    } else {
                        chainMap.get(coinType + index).add(chain);
                    }

                    //address
                    ReadableArray addressArray = chainArray.getMap(ci).getArray("address");
                    for (int ii = 0; ii < addressArray.size(); ii++) {
                        String addressidx = addressArray.getMap(ii).getString("index");
                        String value = addressArray.getMap(ii).getString("value");

                        //保存address
                        address = new Address();
                        address.setAddressIndex(addressidx);
                        address.setValue(value);
                        if (addressMap.get(coinType + index + chainIdx) == null) {
                            addressMap.put(coinType + index + chainIdx, new LinkedList<Address>());
                            addressMap.get(coinType + index + chainIdx).add(address);
                        } else {
                            addressMap.get(coinType + index + chainIdx).add(address);
                        }
                    }
                }
            }
        }

        // Saving assigns database ids to the new HDWallet objects, which the account step below
        // reads back through loadAll.
        if (!hdWallets.isEmpty()) {
            hdWalletDao.saveInTx(hdWallets);
        }

        if (!currencyTypes.isEmpty()) {
            currencyTypeDao.saveInTx(currencyTypes);
        }

        // Every stored HD wallet is scanned, not only the new ones, and accounts are matched by
        // coin type alone, so a stored coin type missing from this payload receives nothing.
        List<HDWallet> storedHdWallets = hdWalletDao.loadAll();
        if (storedHdWallets != null && !storedHdWallets.isEmpty()) {
            for (HDWallet wallet : storedHdWallets) {
                List<Account> parsedAccounts = accountMap.get(wallet.getCoinType());
                if (parsedAccounts != null && !parsedAccounts.isEmpty()) {
                    for (Account parsedAccount : parsedAccounts) {
                        parsedAccount.setHdWalletId(wallet.getId());
                        accounts.add(parsedAccount);
                    }
                }
            }
        }

        if (!accounts.isEmpty()) {
            accountDao.saveInTx(accounts);
        }

        // Every stored account is checked; getHdWallet resolves the parent row so the chain key
        // can be rebuilt as coin type + account index. Accounts of coins absent from this payload
        // find no key and are skipped.
        List<Account> myAccounts = accountDao.loadAll();
        if (myAccounts != null && !myAccounts.isEmpty()) {
            for (Account account1 : myAccounts) {
                List<Chain> parsedChains = chainMap.get(account1.getHdWallet().getCoinType() + account1.getAccountIndex());
                if (parsedChains != null && !parsedChains.isEmpty()) {
                    for (Chain parsedChain : parsedChains) {
                        parsedChain.setAccountId(account1.getId());
                        chains.add(parsedChain);
                    }
                }
            }
        }

        if (!chains.isEmpty()) {
            chainDao.saveInTx(chains);
        }

        // Chains are reloaded after saving so each has an id and a resolvable account before
        // addresses are attached.
        List<Chain> listChains = chainDao.loadAll();
        if (listChains != null && !listChains.isEmpty()) {
            for (Chain chain1 : listChains) {
                // The key here is coinType, account index and chain index, the same concatenation
                // used when filling addressMap.
                List<Address> list = addressMap.get(chain1.getAccount().getHdWallet().getCoinType() + chain1.getAccount().getAccountIndex() + chain1.getChainIndex());
                if (list != null && !list.isEmpty()) {
                    for (Address addr : list) {
                        addr.setChainId(chain1.getId());
                        addresses.add(addr);
                    }
                }
            }
        }
        // Addresses are written last, in one transaction, once every chain they point to has an
        // id.
        if (!addresses.isEmpty()) {
            addressDao.saveInTx(addresses);
        }
    }

    /**
     * Refills coin types whose HD wallet exists but has no accounts, as reported by getFailedCoins
     * before anything is saved. The payload is parsed as in addHdWallets, but no HDWallet or
     * CurrencyType rows are created; afterwards the Wallet rows of those coins are rebuilt.
     */
    public void addHdWalletsForFailedCoins(ReadableMap map) {
        List<String> failedCoins = getFailedCoins();
        List<String> failedEtherFamily = null;
        Account account;
        List<Account> accounts = new LinkedList<>();
        Chain chain;
        List<Chain> chains = new LinkedList<>();
        Address address;
        List<Address> addresses = new LinkedList<>();

        Map<String, List<Account>> accountMap = new HashMap<>();
        Map<String, List<Chain>> chainMap = new HashMap<>();
        Map<String, List<Address>> addressMap = new HashMap<>();

        //data
        ReadableArray data = map.getArray("data");
        for (int i = 0; i < data.size(); i++) {
            String coinType = data.getMap(i).getString("coinType");

            // The other coin types accepted by CurrencyConfig.isEtherFamily are collected only
            // when the payload carries "3C", so they can be rebuilt from the refreshed "3C"
            // addresses at the end.
            if (coinType.equals("3C")) {
                failedEtherFamily = getFailedEtherFamily();
            }

            //account
            ReadableArray accountArray = data.getMap(i).getArray("account");
            for (int ai = 0; ai < accountArray.size(); ai++) {
                String index = accountArray.getMap(ai).getString("index");

                //保存account
                account = new Account();
                account.setAccountIndex(index);
                if (accountMap.get(coinType) == null) {
                    accountMap.put(coinType, new LinkedList<Account>());
                    accountMap.get(coinType).add(account);
                } else {
                    accountMap.get(coinType).add(account);
                }

                //chain
                ReadableArray chainArray = accountArray.getMap(ai).getArray("chain");

                //chain
                for (int ci = 0; ci < chainArray.size(); ci++) {
                    String chainIdx = chainArray.getMap(ci).getString("index");

                    //保存chain
                    chain = new Chain();
                    chain.setChainIndex(chainIdx);
                    if (chainMap.get(coinType + index) == null) {
                        chainMap.put(coinType + index, new LinkedList<Chain>());
                        chainMap.get(coinType + index).add(chain);
                    } else {
                        chainMap.get(coinType + index).add(chain);
                    }

                    //address
                    ReadableArray addressArray = chainArray.getMap(ci).getArray("address");
                    for (int ii = 0; ii < addressArray.size(); ii++) {
                        String addressidx = addressArray.getMap(ii).getString("index");
                        String value = addressArray.getMap(ii).getString("value");

                        //保存address
                        address = new Address();
                        address.setAddressIndex(addressidx);
                        address.setValue(value);
                        if (addressMap.get(coinType + index + chainIdx) == null) {
                            addressMap.put(coinType + index + chainIdx, new LinkedList<Address>());
                            addressMap.get(coinType + index + chainIdx).add(address);
                        } else {
                            addressMap.get(coinType + index + chainIdx).add(address);
                        }
                    }
                }
            }
        }

        // Only HD wallets of failed coins receive accounts, even when the payload holds other
        // coins; e.g. with failed coins ["3C"] a payload entry for any other coin is parsed and
        // then dropped.
        List<HDWallet> listHdWallet = hdWalletDao.queryBuilder().where(HDWalletDao.Properties.CoinType.in(failedCoins)).list();
        if (listHdWallet != null && !listHdWallet.isEmpty()) {
            for (HDWallet wallet : listHdWallet) {
                List<Account> parsedAccounts = accountMap.get(wallet.getCoinType());
                if (parsedAccounts != null && !parsedAccounts.isEmpty()) {
                    for (Account parsedAccount : parsedAccounts) {
                        parsedAccount.setHdWalletId(wallet.getId());
                        accounts.add(parsedAccount);
                    }
                }
            }
        }
        if (!accounts.isEmpty()) {
            accountDao.saveInTx(accounts);
        }




        // Ids of the failed HD wallets limit the account query, so chains go only to accounts
        // under those wallets, including the accounts just saved.
        List<Long> hdWalletIds = new ArrayList<>();
        for (HDWallet wallet : listHdWallet) {
            hdWalletIds.add(wallet.getId());
        }

        List<Account> listAccounts = accountDao.queryBuilder().where(AccountDao.Properties.HdWalletId.in(hdWalletIds)).list();
        if (listAccounts != null && !listAccounts.isEmpty()) {
            for (Account account1 : listAccounts) {
                List<Chain> parsedChains = chainMap.get(account1.getHdWallet().getCoinType() + account1.getAccountIndex());
                if (parsedChains != null && !parsedChains.isEmpty()) {
                    for (Chain parsedChain : parsedChains) {
                        parsedChain.setAccountId(account1.getId());
                        chains.add(parsedChain);
                    }
                }
            }
        }

        if (!chains.isEmpty()) {
            chainDao.saveInTx(chains);
        }

        // Same narrowing one level down: only chains of those accounts receive addresses.
        List<Long> accountIds = new ArrayList<>();
        for (Account account1 : listAccounts) {
            accountIds.add(account1.getId());
        }

        List<Chain> listChains = chainDao.queryBuilder().where(ChainDao.Properties.AccountId.in(accountIds)).list();
        if (listChains != null && !listChains.isEmpty()) {
            for (Chain chain1 : listChains) {
                List<Address> list = addressMap.get(chain1.getAccount().getHdWallet().getCoinType() + chain1.getAccount().getAccountIndex() + chain1.getChainIndex());
                if (list != null && !list.isEmpty()) {
                    for (Address addr : list) {
                        addr.setChainId(chain1.getId());
                        addresses.add(addr);
                    }
                }
            }
        }
        if (!addresses.isEmpty()) {
            addressDao.saveInTx(addresses);
        }


        // Wallet rows for each failed coin are regenerated only after the whole tree is saved,
        // because addWallets reads accounts, chains and addresses through the HD wallet.
        for (String coinType : failedCoins) {
            addWallets(coinType);
        }

        // Runs after the "3C" wallets are rebuilt, because addHdWalletsByTokenType copies their
        // addresses. Each listed coin is first removed with its tree, wallets, currency type and
        // exchange rates, so the rebuild, which always creates a new HDWallet, leaves a single one
        // per coin.
        if (failedEtherFamily != null && failedEtherFamily.size() > 0) {
            for (String coinType : failedEtherFamily) {
                deleteHdWalletsByTokenType(coinType);
            }

            addHdWalletsByTokenType(failedEtherFamily);
        }

    }

    /**
     * Creates an HD wallet for coinType whose single account "00" and chain "00" hold the
     * addresses of the "3C" wallets. It builds a bridge payload, passes it to addHdWallets, then
     * generates the coin's Wallet rows. Returns without writing anything if no "3C" wallet exists.
     */
    public void addHdWalletsByTokenType(String coinType) {
        WritableArray coinArr = new WritableNativeArray();
        WritableArray chainArr = new WritableNativeArray();
        WritableArray addressArr = new WritableNativeArray();
        WritableArray accountArr = new WritableNativeArray();

        // Wallets come with the highest keyIndex first, so addresses enter the chain in descending
        // key order.
        List<Wallet> listEtherCoin = getWalletsByKeyIdDesc("3C");
        if (listEtherCoin == null || listEtherCoin.isEmpty()) {
            return;
        }

        for (Wallet wallet : listEtherCoin) {
            // Wallets without an address, such as the master row of a coin with no accounts, are
            // left out.
            if (!TextUtils.isEmpty(wallet.getAddress())) {
                WritableMap addressRsp = Arguments.createMap();
                // The address index is made from keyIndex by StringUtils.algorismToHEXString with
                // width 4, and addWallets later reads address indexes as hexadecimal to restore
                // keyIndex and the label.
                addressRsp.putString("index", StringUtils.algorismToHEXString(wallet.getKeyIndex(), 4));
                addressRsp.putString("value", wallet.getAddress());

                addressArr.pushMap(addressRsp);
            }
        }

        if (addressArr.size() > 0) {
            WritableMap chainRsp = Arguments.createMap();
            chainRsp.putString("index", "00");
            chainRsp.putArray("address", addressArr);
            chainArr.pushMap(chainRsp);
        }

        // When no "3C" wallet has an address, both arrays stay empty and the coin is sent with no
        // accounts. addHdWallets still creates its HDWallet and CurrencyType, and addWallets then
        // stores one master row with no address, which getTotalWallets marks as failed and
        // getFailedCoins lists.
        if (chainArr.size() > 0) {
            WritableMap accountRsp = Arguments.createMap();
            accountRsp.putString("index", "00");
            accountRsp.putArray("chain", chainArr);
            accountArr.pushMap(accountRsp);
        }

        WritableMap rsp = Arguments.createMap();
        /* coinType */
        rsp.putString("coinType", coinType);
        /* account */
        rsp.putArray("account", accountArr);

        coinArr.pushMap(rsp);

        WritableMap map = Arguments.createMap();
        map.putArray("data", coinArr);

        // addHdWallets receives a single-coin payload here, so the CurrencyType it creates has
        // order number 0.
        addHdWallets(map);

        addWallets(coinType);
    }

    /**
     * List form of the single-coin method: the "3C" wallets are read once, and the same address
     * set is rebuilt for each coin type through its own addHdWallets and addWallets calls. Null or
     * empty input, or no "3C" wallets, returns before any write.
     */
    public void addHdWalletsByTokenType(List<String> coinTypes) {
        if (coinTypes == null || coinTypes.size() == 0) {
            return;
        }

        List<Wallet> listEtherCoin = getWalletsByKeyIdDesc("3C");
        if (listEtherCoin == null || listEtherCoin.isEmpty()) {
            return;
        }

        for (String coinType : coinTypes) {
            // Fresh arrays are made for each coin, so no payload object built for one coin is
            // pushed into the next coin's payload.
            WritableArray coinArr = new WritableNativeArray();
            WritableArray chainArr = new WritableNativeArray();
            WritableArray addressArr = new WritableNativeArray();
            WritableArray accountArr = new WritableNativeArray();

            for (Wallet wallet : listEtherCoin) {
                if (!TextUtils.isEmpty(wallet.getAddress())) {
                    WritableMap addressRsp = Arguments.createMap();
                    addressRsp.putString("index", StringUtils.algorismToHEXString(wallet.getKeyIndex(), 4));
                    addressRsp.putString("value", wallet.getAddress());

                    addressArr.pushMap(addressRsp);
                }
            }

            if (addressArr.size() > 0) {
                WritableMap chainRsp = Arguments.createMap();
                chainRsp.putString("index", "00");
                chainRsp.putArray("address", addressArr);
                chainArr.pushMap(chainRsp);
            }

            if (chainArr.size() > 0) {
                WritableMap accountRsp = Arguments.createMap();
                accountRsp.putString("index", "00");
                accountRsp.putArray("chain", chainArr);
                accountArr.pushMap(accountRsp);
            }

            WritableMap rsp = Arguments.createMap();
            /* coinType */
            rsp.putString("coinType", coinType);
            /* account */
            rsp.putArray("account", accountArr);

            coinArr.pushMap(rsp);

            WritableMap map = Arguments.createMap();
            map.putArray("data", coinArr);

            addHdWallets(map);

            addWallets(coinType);
        }
    }

    /**
     * Deletes every HD wallet of the coin type with all its accounts, chains and addresses.
     */
    public void deleteHdWalletTree(String coinType) {
        // Detaching first makes the queries below read current rows instead of cached entities.
        detachAll();
        List<HDWallet> hdWallets = hdWalletDao.queryBuilder().where(HDWalletDao.Properties.CoinType.eq(coinType)).list();
        // Ids are gathered level by level before deleting, and deletion runs addresses, chains,
        // accounts, then HD wallets, so each child query still finds its rows. A level with no
        // rows ends the descent there, while the levels above it are still deleted.
        if (!hdWallets.isEmpty()) {
            List<Long> hdWalletIds = new ArrayList<>();
            for (HDWallet hdWallet : hdWallets) {
                hdWalletIds.add(hdWallet.getId());
            }
            List<Account> accounts = accountDao.queryBuilder().where(AccountDao.Properties.HdWalletId.in(hdWalletIds)).list();
            if (!accounts.isEmpty()) {
                List<Long> accountIds = new ArrayList<>();
                for (Account account : accounts) {
                    accountIds.add(account.getId());
                }
                List<Chain> chains = chainDao.queryBuilder().where(ChainDao.Properties.AccountId.in(accountIds)).list();
                if (!chains.isEmpty()) {
                    List<Long> chainIds = new ArrayList<>();
                    for (Chain chain : chains) {
                        chainIds.add(chain.getId());
                    }
                    List<Address> addresses = addressDao.queryBuilder().where(AddressDao.Properties.ChainId.in(chainIds)).list();
                    if (!addresses.isEmpty()) {
                        addressDao.deleteInTx(addresses);
                    }
                    chainDao.deleteInTx(chains);
                }
                accountDao.deleteInTx(accounts);
            }
            hdWalletDao.deleteInTx(hdWallets);
        }
    }

    /**
     * Removes everything kept for one coin type: its HD wallet tree, its Wallet rows, its
     * CurrencyType and its ExchangeRate rows.
     */
    public void deleteHdWalletsByTokenType(String coinType) {
        deleteHdWalletTree(coinType);

        List<Wallet> walletList = walletDao.queryBuilder().where(WalletDao.Properties.CoinType.eq(coinType)).list();
        if (!walletList.isEmpty()) {
            walletDao.deleteInTx(walletList);
        }

        List<CurrencyType> currencyTypes = currencyTypeDao.queryBuilder().where(CurrencyTypeDao.Properties.CoinType.eq(coinType)).list();
        if (!currencyTypes.isEmpty()) {
            currencyTypeDao.deleteInTx(currencyTypes);
        }

        List<ExchangeRate> exchangeRates = exchangeRateDao.queryBuilder().where(ExchangeRateDao.Properties.CoinType.eq(coinType)).list();
        if (!exchangeRates.isEmpty()) {
            exchangeRateDao.deleteInTx(exchangeRates);
        }
    }

    /**
     * Clears the HD tree and currency types of all coins, children first. Wallet and ExchangeRate
     * rows are left in place, and addWallets() clears old wallets only when it finds HD wallets to
     * rebuild from.
     */
    public void deleteHdWallets() {
        addressDao.deleteAll();
        chainDao.deleteAll();
        accountDao.deleteAll();
        hdWalletDao.deleteAll();
        currencyTypeDao.deleteAll();
    }

    /*
     * 分离缓存
     * */
    private void detachAll() {
        // Clears the greenDAO identity scope of the five tree and currency DAOs; walletDao and
        // exchangeRateDao are not detached.
        addressDao.detachAll();
        chainDao.detachAll();
        accountDao.detachAll();
        hdWalletDao.detachAll();
        currencyTypeDao.detachAll();
    }

    /**
     * Detaching first yields new entity instances, so their account, chain and address lists are
     * loaded fresh; addWallets depends on this right after addHdWallets has written children.
     */
    public List<HDWallet> getHDWallets() {
        detachAll();
        return hdWalletDao.loadAll();
    }

    /*
     * 获取所有币种到Map中  币种当key.
     *
     * */
    public Map<String, CurrencyType> getCurrencyTypesMap() {
        // When two rows share a coin type, the one loaded later replaces the earlier. An empty
        // table gives an empty map, which leaves wallets built from it without a currency type,
        // and getWalletsMap skips those wallets.
        Map<String, CurrencyType> currencyTypeMap = new HashMap<>();
        List<CurrencyType> currencyTypes = currencyTypeDao.loadAll();
        if (!currencyTypes.isEmpty()) {
            for (CurrencyType ct : currencyTypes) {
                currencyTypeMap.put(ct.getCoinType(), ct);
            }
        }
        return currencyTypeMap;
    }

    /**
     * 通过hdWallet 生成与之对应的 Wallet，返回一个wallet列表.
     */
    public List<Wallet> addWallets() {
        //保存wallet
        Wallet wallet;

        //返回出来的wallet列表
        List<Wallet> walletList = new LinkedList<>();

        List<HDWallet> listHdWallet = getHDWallets();

        Map<String, CurrencyType> ctMap = getCurrencyTypesMap();

        // The condition matters: old wallets are cleared only when there is an HD wallet to
        // rebuild from; with none, the stored wallets stay and an empty list is returned.
        if (listHdWallet != null && !listHdWallet.isEmpty()) {
            //先删除数据库wallet数据，然后重新生成
            deleteWallets();
            /* 循环hdWallet, 取出 hdWallet */
            for (HDWallet hdwallet : listHdWallet) {

                /* 获取 每一个币的 所有 totalAccounts 处理每一个 account  */
                List<Account> listAccount = hdwallet.getAccounts();
                // An HD wallet without accounts still gets one master row holding only currency
                // type, coin type and currency "0", so the coin appears in getWalletsMap while
                // having no address.
                if (listAccount == null || listAccount.isEmpty()) {
                    /* 如果account为空，插入master数据*/
                    wallet = new Wallet();
                    wallet.setCurrencyType(ctMap.get(hdwallet.getCoinType()));
                    wallet.setCoinType(hdwallet.getCoinType());
                    wallet.setCurrency("0");
                    walletList.add(wallet);
                    continue;
                }
                for (Account account : listAccount) {

                    /* 获取 对应 account 的所有 chain */
                    List<Chain> listChain = account.getChains();

                    // Accounts without chains, and chains without addresses, produce no row.
                    if (listChain == null || listChain.isEmpty()) {
                        continue;
                    }

                    /* 循环 chain */
                    for (Chain chain : listChain) {
                        /* 取出 每个 chain 的所有 address */
                        List<Address> listAddress = chain.getAddresses();
                        if (listAddress == null || listAddress.isEmpty()) {
                            continue;
                        }

                        /* 循环 地址*/
                        for (Address address : listAddress) {
                            // keyId is coin type + account index + chain index + address index;
                            // e.g. "3C", "00", "00", "000A" gives "3C0000000A". getKeyIdMap builds
                            // the same string from stored addresses.
                            String keyId = new StringBuffer().append(hdwallet.getCoinType()).append(account.getAccountIndex())
                                    .append(chain.getChainIndex()).append(address.getAddressIndex()).toString();
                            // The address index is read as hexadecimal: "000A" gives keyIndex 10
                            // and label "11". A non-hex index throws NumberFormatException after
                            // the old wallets were already deleted, and no new rows are saved.
                            int keyIndex = Integer.parseInt(address.getAddressIndex(), 16);
                            wallet = new Wallet();
                            wallet.setCurrencyType(ctMap.get(hdwallet.getCoinType()));
                            wallet.setCoinType(hdwallet.getCoinType());
                            wallet.setKeyIndex(keyIndex);
                            wallet.setKeyId(keyId);
                            wallet.setLabel(String.valueOf(keyIndex + 1));
                            wallet.setAddress(address.getValue());
                            wallet.setCurrency("0");
                            walletList.add(wallet);
                        }
                    }
                }
            }
        }

        // All new rows go in one transaction, and Log.e reports their count.
        if (!walletList.isEmpty()) {
            Log.e("WalletModel","New Wallets generated, size: " + walletList.size());
            walletDao.saveInTx(walletList);
        }
        return walletList;
    }

    /**
     * Single-coin form of addWallets(): only that coin's wallets are deleted and rebuilt, and
     * nothing is returned. The deletion runs as soon as any HD wallet exists, not only one of this
     * coin.
     */
    public void addWallets(String coinType) {
        //保存wallet
        Wallet wallet;

        //返回出来的wallet列表
        List<Wallet> walletList = new LinkedList<>();

        List<HDWallet> listHdWallet = getHDWallets();

        Map<String, CurrencyType> ctMap = getCurrencyTypesMap();

        if (listHdWallet != null && !listHdWallet.isEmpty()) {
            //先删除数据库wallet数据，然后重新生成

            deleteWallets(coinType);
            /* 循环hdWallet, 取出 hdWallet */
            for (HDWallet hdwallet : listHdWallet) {

                /* 只处理指定币种 */
                if (hdwallet.getCoinType().equals(coinType)) {

                    /* 获取 每一个币的 所有 totalAccounts 处理每一个 account  */
                    List<Account> listAccount = hdwallet.getAccounts();
                    if (listAccount == null || listAccount.isEmpty()) {
                        /* 如果account为空，插入master数据*/
                        wallet = new Wallet();
                        wallet.setCurrencyType(ctMap.get(hdwallet.getCoinType()));
                        wallet.setCoinType(hdwallet.getCoinType());
                        wallet.setCurrency("0");
                        walletList.add(wallet);
                        continue;
                    }
                    for (Account account : listAccount) {

                        /* 获取 对应 account 的所有 chain */
                        List<Chain> listChain = account.getChains();

                        if (listChain == null || listChain.isEmpty()) {
                            continue;
                        }

                        /* 循环 chain */
                        for (Chain chain : listChain) {
                            /* 取出 每个 chain 的所有 address */
                            List<Address> listAddress = chain.getAddresses();
                            if (listAddress == null || listAddress.isEmpty()) {
                                continue;
                            }

                            /* 循环 地址*/
                            for (Address address : listAddress) {
                                String keyId = new StringBuffer().append(hdwallet.getCoinType()).append(account.getAccountIndex())
                                        .append(chain.getChainIndex()).append(address.getAddressIndex()).toString();
                                // Same hexadecimal parse as addWallets(): "0003" gives keyIndex 3
                                // and label "4".
                                int keyIndex = Integer.parseInt(address.getAddressIndex(), 16);
                                wallet = new Wallet();
                                wallet.setCurrencyType(ctMap.get(hdwallet.getCoinType()));
                                wallet.setCoinType(hdwallet.getCoinType());
                                wallet.setKeyIndex(keyIndex);
                                wallet.setKeyId(keyId);
                                wallet.setLabel(String.valueOf(keyIndex + 1));
                                wallet.setAddress(address.getValue());
                                wallet.setCurrency("0");
                                walletList.add(wallet);
                            }
                        }
                    }
                }
            }
        }

        if (!walletList.isEmpty()) {
            walletDao.saveInTx(walletList);
        }
    }

    /**
     * 删除 钱包
     */
    public void deleteWallets() {
        // Removes Wallet rows of every coin; the HD tree, currency types and exchange rates stay.
        walletDao.deleteAll();
    }

    public void deleteWallets(String coinType) {
        // Each row is deleted with its own delete call; a coin type with no wallets leaves the
        // table unchanged.
        List<Wallet> walletList = walletDao.queryBuilder().where(WalletDao.Properties.CoinType.eq(coinType)).list();
        if (walletList != null && walletList.size() > 0) {
            for (Wallet wallet : walletList) {
                walletDao.delete(wallet);
            }
        }
    }

    /*
     * wallet 的 Map <coinType, List<Wallet>>
     * 获取 所有 Wallet
     */
    public Map<String, List<Wallet>> getWalletsMap() {
        // Wallets are grouped under their CurrencyType's coin type in the first-seen order of
        // loadAll. Wallets with no currency type are left out, so callers using this map never see
        // them.
        detachAll();
        Map<String, List<Wallet>> mapWallet = new LinkedHashMap<>();
        /* 所有wallet */
        List<Wallet> listWallet = walletDao.loadAll();
        /* 取出wallet  -> CurrencyType*/
        if (!listWallet.isEmpty()) {
            for (Wallet wallet : listWallet) {
                /* 币种属性配置 */
                CurrencyType ct = wallet.getCurrencyType();
                if (ct == null) {
                    continue;
                }
                String coinType = ct.getCoinType();
                if (mapWallet.get(coinType) == null) {
                    mapWallet.put(coinType, new LinkedList<Wallet>());
                    mapWallet.get(coinType).add(wallet);
                } else {
                    mapWallet.get(coinType).add(wallet);
                }
            }
        }
        return mapWallet;
    }

    /**
     * 通过 coinType 查询 Wallet 列表 排序 keyIndex 从多到少
     */
    public List<Wallet> getWalletsByKeyIdDesc(String coinType) {

        // Rows with the highest keyIndex come first; addHdWalletsByTokenType copies addresses in
        // this order.
        return walletDao.queryBuilder()
                .where(WalletDao.Properties.CoinType.eq(coinType))
                .orderDesc(WalletDao.Properties.KeyIndex)
                .list();
    }

    /**
     * 通过 coinType 查询 Wallet 列表 排序 keyIndex 从多到少，条件查询5条
     */
    public List<Wallet> getWalletsByLimit5(String coinType) {
        // At most five wallets of the coin, those with the highest key indexes, largest first.
        return walletDao.queryBuilder()
                .where(WalletDao.Properties.CoinType.eq(coinType))
                .limit(5)
                .orderDesc(WalletDao.Properties.KeyIndex)
                .list();
    }

    /**
     * 获取每个币种有地址的 Wallet 中最大 KeyIndex 对应的 KeyId
     */
    public List<String> getAddressLastKeyIds() {
        List<String> keyIds = new LinkedList<>();
        // Only wallets with a non-null address are read, highest keyIndex first, so the first
        // keyId collected for each group belongs to its largest keyIndex.
        List<Wallet> listWallet = walletDao.queryBuilder()
                .where(WalletDao.Properties.Address.isNotNull())
                .orderDesc(WalletDao.Properties.KeyIndex)
                .list();
        if (listWallet.isEmpty()) {
            return keyIds;
        }

        Map<String, List<String>> map = new HashMap<>();
        String key;
        String keyId;
        for (Wallet wallet : listWallet) {
            key = wallet.getCoinType();
            /*以太坊系的币归为一类，只取一条记录*/
            if (CurrencyConfig.isEtherFamily(key)) {
                // Folding into "3C" means that, e.g., a "3C" wallet at keyIndex 4 and another
                // ether-family coin's wallet at keyIndex 7 yield only the latter's keyId.
                key = "3C";
            }
            keyId = wallet.getKeyId();
            if (map.get(key) == null) {
                map.put(key, new LinkedList<String>());
                map.get(key).add(keyId);
            } else {
                map.get(key).add(keyId);
            }
        }

        if (map.isEmpty()) {
            return keyIds;
        }

        // One keyId per group; the result order follows HashMap key iteration, which is
        // unspecified.
        for (String type : map.keySet()) {

            List<String> strings = map.get(type);
            if (strings == null || strings.isEmpty()) {
                continue;
            }
            keyIds.add(strings.get(0));
        }

        return keyIds;
    }

    /**
     * 汇总所有地址的余额
     */
    public double getAddressCurrencyByFromAddress(ReadableMap map) {
        // Sums every balance of every coin into one plain double, with no rate applied and no coin
        // distinction; a null or non-numeric balance string makes Double.parseDouble throw.
        double totalBalance = 0.0d;
        //data
        ReadableArray data = map.getArray("data");
        for (int i = 0; i < data.size(); i++) {

            //balance
            ReadableArray balances = data.getMap(i).getArray("balances");
            for (int j = 0; j < balances.size(); j++) {
                String balance = balances.getMap(j).getString("balance");
                totalBalance += Double.parseDouble(balance);
            }
        }
        return totalBalance;
    }

    /**
     * 更新钱包余额.
     *
     * @param currencyMap
     */
    public void updateWalletCurrency(ReadableMap currencyMap) {

        // Maps coin type to a map from address to balance string. When an address repeats within
        // one coin, the later balance wins, and a repeated coin entry replaces the earlier one
        // whole.
        Map<String, Map<String, String>> balanceMap = new HashMap<>();
        ReadableArray data = currencyMap.getArray("data");
        List<String> coinTypes = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            // Null entries of data are skipped and add no coin type, so a payload of only nulls
            // returns before any query.
            if(data.getMap(i) == null)
                continue;

            String coinType = data.getMap(i).getString("coinType");
            coinTypes.add(coinType);
            ReadableArray balances = data.getMap(i).getArray("balances");
            /* 以地址为key的map */
            Map<String, String> balanceByAddress = new HashMap<>();
            for (int j = 0; j < balances.size(); j++) {
                String currency = balances.getMap(j).getString("balance");
                String address = balances.getMap(j).getString("address");
                balanceByAddress.put(address, currency);
            }
            balanceMap.put(coinType, balanceByAddress);
        }

        /*
         * 从数据库获取 wallet，并比对更新.
         */

        if(coinTypes.size() <= 0)
            return;

        // Only wallets of the coin types named in the payload are loaded and written back.
        List<Wallet> listWallet = walletDao.queryBuilder()
                .where(WalletDao.Properties.CoinType.in(coinTypes)).list();
        // Up to seven fraction digits and no grouping: "0.123456789" becomes "0.1234568".
        DecimalFormat df = new DecimalFormat("#####.#######");
        if (listWallet == null || listWallet.isEmpty()) {
            return;
        }
        for (Wallet wallet : listWallet) {
            String key = wallet.getCoinType();

            /* 以地址为key的map */
            Map<String, String> map = balanceMap.get(key);
            if (map == null) {
                continue;
            }

            String address = wallet.getAddress();

            if (TextUtils.isEmpty(address)) {
                continue;
            }

            // Wallets whose address got no balance keep their old currency, yet every loaded
            // wallet is written back by updateInTx.
            String currency = map.get(address);

            if (!TextUtils.isEmpty(currency)) {
                wallet.setCurrency(df.format(Double.parseDouble(currency)));
            }
        }
        walletDao.updateInTx(listWallet);
    }

    /**
     * 获取每个币种的total currency map ,key = coinType.
     */
    public Map<String, Double> getTotalCurrencyMap() {
        // Each value is the sum of StringUtils.parseDouble over a coin's wallets, keyed and
        // ordered as in getWalletsMap, so wallets without a currency type count toward no coin.
        Map<String, Double> totalCurrencyMap = new LinkedHashMap<>();
        Map<String, List<Wallet>> walletMap = getWalletsMap();
        if (!walletMap.isEmpty()) {
            List<Wallet> wallets;
            for (String key : walletMap.keySet()) {
                double total = 0.0;
                wallets = walletMap.get(key);
                if (!wallets.isEmpty()) {
                    for (Wallet wallet : wallets) {
                        total += StringUtils.parseDouble(wallet.getCurrency());
                    }
                    totalCurrencyMap.put(key, total);
                }
            }
        }
        return totalCurrencyMap;
    }

    /*
     * 获取汇率，并汇总总值
     * */
    public String getTotalExchangeRate(Map<String, Double> currencySumMap) {
        // Adds rate × coin sum for every stored rate that has a coin type. Rates for coins absent
        // from the map count as 0, and coins without a stored rate add nothing.
        double total = 0.0;
        List<ExchangeRate> stores = exchangeRateDao.loadAll();
        if (!stores.isEmpty()) {
            for (ExchangeRate er : stores) {
                double rates = er.getRates();
                if (TextUtils.isEmpty(er.getCoinType())) {
                    continue;
                }
                double num = 0.0;
                // A rate stored under this exact coin type string, when the map has no sum for
                // that key, is applied to the sum stored under "3CC2" instead.
                if (!currencySumMap.containsKey(er.getCoinType())
                        && er.getCoinType().equals("C2:0x86fa049857e0209aa7d9e616f7eb3b3b78ecfdb0")) {
                    //获取3CC2的币种数量
                    num = currencySumMap.get("3CC2") != null ? currencySumMap.get("3CC2") : 0.0;
                } else {
                    num = currencySumMap.get(er.getCoinType()) != null ? currencySumMap.get(er.getCoinType()) : 0.0;
                }
                total += rates * num;
            }
        }

        // A zero total returns "0"; otherwise "#.##" keeps at most two decimals, e.g. rate 2.0 ×
        // sum 1.2345 = 2.469 gives "2.47".
        if (total == 0.0) {
            return "0";
        }

        return new DecimalFormat("#.##").format(total);
    }

    /**
     * Builds one TotalWallet per HD wallet in ascending id order, taking its sum from
     * currencySumMap and formatting it with up to seven decimals.
     */
    public List<TotalWallet> getTotalWallets(Map<String, Double> currencySumMap) {
        List<TotalWallet> totalWalletList = new LinkedList<>();
        final Map<String, List<Wallet>> walletMap = getWalletsMap();
        List<HDWallet> hdWallets = hdWalletDao.queryBuilder().orderAsc(HDWalletDao.Properties.Id).list();
        if (hdWallets != null && hdWallets.size() > 0) {
            for (HDWallet hdWallet : hdWallets) {
                String coinType = hdWallet.getCoinType();
                // A coin without wallets, such as one whose chains hold no addresses, has no
                // total to show.
                if (TextUtils.isEmpty(coinType) || !walletMap.containsKey(coinType)) {
                    continue;
                }
                Double totalCurrency = currencySumMap.get(coinType);
                TotalWallet totalWallet = new TotalWallet();
                totalWallet.setCoinType(coinType);
                boolean isFailed = false;
                // A coin counts as failed when any of its wallets lacks an address, such as the
                // master row added for an HD wallet without accounts.
                for (Wallet wallet : walletMap.get(coinType)) {
                    if (TextUtils.isEmpty(wallet.getAddress())) {
                        isFailed = true;
                        break;
                    }
                }
                totalWallet.setFailed(isFailed);
                // currencySumMap needs a sum for each coin that passed the check above, such as
                // the map from getTotalCurrencyMap, which shares getWalletsMap's keys.
                totalWallet.setCurrency(new DecimalFormat("#####.#######").format(totalCurrency));
                totalWalletList.add(totalWallet);
            }
        }
        return totalWalletList;
    }

    /**
     * 根据coinType 计算出该coinType 在本地所有地址的总值.
     */
    public double calcTotalCurrencyByCoinType(String coinType) {
        // Sums by the wallet's own coinType column, whereas getTotalCurrencyMap groups by the
        // attached CurrencyType; a coin with no wallets gives 0.0.
        double total = 0.0;
        List<Wallet> wallets = walletDao.queryBuilder()
                .where(WalletDao.Properties.CoinType.eq(coinType)).list();
        if (wallets == null || wallets.isEmpty()) {
            return total;
        }

        for (Wallet wallet : wallets) {
            total += StringUtils.parseDouble(wallet.getCurrency());
        }

        return total;
    }

    /*
     * 汇率处理，对于已有汇率做修改， 没有的直接添加
     * */
    public void handleExchangeRate(Map<String, Double> rateMap) {
        // The replacement itself is done by insertExchangeRate.
        List<ExchangeRate> stores = exchangeRateDao.loadAll();
        insertExchangeRate(rateMap);
    }

    /*
     * 汇率处理
     * */
    public void insertExchangeRate(Map<String, Double> rateMap) {
        // Replaces stored rates coin by coin. A rate of exactly 0 is skipped and leaves any
        // earlier rate for that coin in place; otherwise the coin's old rows are deleted at once,
        // and all new rows are saved together at the end.
        List<ExchangeRate> rateList = new LinkedList<>();

        if (!rateMap.isEmpty()) {
            ExchangeRate rate ;
            for(String coinType : rateMap.keySet()) {
                // For example, a map with coin X at 0.0 and coin Y at 1.5 keeps X's old rate and
                // swaps Y's old rows for one row of 1.5.
                if(rateMap.get(coinType) == 0d)
                    continue;

                List<ExchangeRate> list = exchangeRateDao.queryBuilder().where(ExchangeRateDao.Properties.CoinType.eq(coinType)).list();
                for(ExchangeRate ex : list)
                    exchangeRateDao.delete(ex);

                rate = new ExchangeRate();
                rate.setCoinType(coinType);
                rate.setRates(rateMap.get(coinType));
                rateList.add(rate);
            }
        }
        if (!rateList.isEmpty()) {
            exchangeRateDao.saveInTx(rateList);
        }
    }

    public List<ExchangeRate> getExchangeRateByCoinType(String coinType) {
        // All stored rate rows of the coin type; insertExchangeRate leaves one row for each coin
        // it writes.
        return exchangeRateDao.queryBuilder().where(ExchangeRateDao.Properties.CoinType.eq(coinType)).list();
    }

    /**
     * 通过地址列表获取地址和对应keyId 的map 集合
     */
    public Map<String, String> getKeyIdMap(List<String> addresses) {
        // Maps each stored address value from the list to the keyId addWallets would give it,
        // rebuilt through its chain, account and HD wallet. Values not stored are absent, and a
        // value held by several Address rows maps to the keyId of the last one returned.
        Map<String, String> map = new HashMap<>();
        if (!addresses.isEmpty()) {
            List<Address> storedAddresses = addressDao.queryBuilder().where(AddressDao.Properties.Value.in(addresses)).list();
            if (storedAddresses == null || storedAddresses.isEmpty()) {
                return map;
            }
            String addressIndex;
            String chainIndex;
            String accountIndex;
            String coinType;
            for (Address address : storedAddresses) {
                addressIndex = address.getAddressIndex();
                chainIndex = address.getChain().getChainIndex();
                accountIndex = address.getChain().getAccount().getAccountIndex();
                coinType = address.getChain().getAccount().getHdWallet().getCoinType();
                String keyId = new StringBuffer().append(coinType).append(accountIndex)
                        .append(chainIndex).append(addressIndex).toString();
                map.put(address.getValue(), keyId);
            }
        }
        return map;
    }

    public List<String> getCoinTypes() {
        // Coin types of the CurrencyType rows in loadAll order, duplicates kept.
        List<String> coinTypes = new LinkedList<>();
        List<CurrencyType> currencyTypes = currencyTypeDao.loadAll();
        if (!currencyTypes.isEmpty()) {
            for (CurrencyType ct : currencyTypes) {
                coinTypes.add(ct.getCoinType());
            }
        }
        return coinTypes;
    }

    /**
     * 获取initial 失败的coinType
     */
    public List<String> getFailedCoins() {
        // A coin type is failed when one of its HD wallets has no account rows; each such coin
        // type is listed once, in loadAll order.
        List<HDWallet> hdWallets = hdWalletDao.loadAll();
        List<String> coinTypes = new ArrayList<>();
        // With no HD wallets the list is empty.
        if (hdWallets == null || hdWallets.size() == 0) {
            return coinTypes;
        }


        for (HDWallet wallet : hdWallets) {
            List<Account> accounts = accountDao.queryBuilder().where(AccountDao.Properties.HdWalletId.eq(wallet.getId())).list();
            if (accounts != null && accounts.size() != 0) {
                continue;
            }

            if (coinTypes.contains(wallet.getCoinType())) {
                continue;
            }

            coinTypes.add(wallet.getCoinType());
        }

        return coinTypes;
    }

    /**
     * Lists the coin type of every HD wallet that CurrencyConfig.isEtherFamily accepts, except
     * "3C", whether or not it has accounts. A coin type held by several HD wallets appears once
     * per wallet.
     */
    public List<String> getFailedEtherFamily() {
        List<HDWallet> hdWallets = hdWalletDao.loadAll();
        List<String> coinTypes = new ArrayList<>();

        for (HDWallet wallet : hdWallets) {
            if (CurrencyConfig.isEtherFamily(wallet.getCoinType())) {
                if (!wallet.getCoinType().equals("3C")) {
                    coinTypes.add(wallet.getCoinType());
                }
            }
        }

        return coinTypes;

    }
}
