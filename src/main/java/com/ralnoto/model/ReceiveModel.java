/*
 * Stores hierarchical deterministic key trees sent from React Native into the local database and
 * derives one flat Wallet row per address from them. Payloads are nested ReadableMaps of the form
 * data[{coinType, account[{index, chain[{index, address[{index, value}]}]}]}]; they are parsed
 * into maps keyed by concatenated strings, then attached to stored parent rows. addHdWallets
 * builds the whole tree, and addWallets turns it into Wallet rows. addWallet and syncWallet only
 * hang new addresses on chains that are already stored. Ether-family token types keep their own
 * copies of the "3C" addresses, rebuilt by deleteHdWalletsByTokenType followed by
 * addHdWalletsByTokenType. Wallet key ids are coin type, account index, chain index and address
 * index joined, and the key index is the hex address index parsed as an integer.
 */
package com.ralnoto.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.ralnoto.MainApplication;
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
import com.ralnoto.entity.HDWallet;
import com.ralnoto.entity.HDWalletDao;
import com.ralnoto.entity.TxHistory;
import com.ralnoto.entity.TxHistoryDao;
import com.ralnoto.entity.Wallet;
import com.ralnoto.entity.WalletDao;
import com.ralnoto.utils.StringUtils;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All DAOs come from the single DaoSession held by the application, so every method here shares
 * its entity cache; detachAll clears that cache for the tree tables.
 */
public class ReceiveModel {

    /**
     * Kept only to build a WalletModel when a token's key tree is deleted.
     */
    private Context context;

    private ChainDao chainDao;
    private AddressDao addressDao;
    private AccountDao accountDao;
    private HDWalletDao hdWalletDao;
    private WalletDao walletDao;
    private CurrencyTypeDao currencyTypeDao;
    private TxHistoryDao txHistoryDao;

    /**
     * The application context must be a MainApplication; any other application class makes the
     * cast throw ClassCastException before any DAO is set.
     */
    public ReceiveModel(Context context) {
        this.context = context;
        DaoSession daoSession = ((MainApplication) context.getApplicationContext()).getDaoSession();
        addressDao = daoSession.getAddressDao();
        chainDao = daoSession.getChainDao();
        walletDao = daoSession.getWalletDao();
        currencyTypeDao = daoSession.getCurrencyTypeDao();
        txHistoryDao = daoSession.getTxHistoryDao();
        hdWalletDao = daoSession.getHDWalletDao();
        accountDao = daoSession.getAccountDao();

    }

    /**
     * Builds a coin type to CurrencyType lookup from every stored row; an empty table gives an
     * empty map, and if two rows share a coin type the one loaded later replaces the earlier.
     */
    public Map<String, CurrencyType> getCurrencyTypesMap() {
        Map<String, CurrencyType> map = new HashMap<>();
        List<CurrencyType> currencyTypes = currencyTypeDao.loadAll();
        if (!currencyTypes.isEmpty()) {
            for (CurrencyType currencyType : currencyTypes) {
                map.put(currencyType.getCoinType(), currencyType);
            }
        }
        return map;
    }

    /**
     * Returns the key id the next address of a coin type would get, or an empty string when no
     * wallet of that type exists or its address has no stored Address row.
     */
    public String newAddress(String type) {
        // Ether-family types have no addresses of their own to count from, so they use the "3C"
        // wallets and the returned key id starts with "3C".
        if (CurrencyConfig.isEtherFamily(type))
            type = "3C";
        StringBuilder sb = new StringBuilder();
        // Ascending key-index order puts the wallet with the highest index last, which is the one
        // read below.
        List<Wallet> walletList = walletDao.queryBuilder().where(WalletDao.Properties.CoinType.eq(type)).orderAsc(WalletDao.Properties.KeyIndex).list();
        if (walletList != null && !walletList.isEmpty()) {
            // take the address of the wallet with the highest key index
            String address = walletList.get(walletList.size() - 1).getAddress();

            // Token trees store Address rows with the same value as the "3C" ones, so several rows
            // can match; only the first is used, and its chain and account give the indices.
            List<Address> addressList = addressDao.queryBuilder().where(AddressDao.Properties.Value.eq(address)).list();
            if (addressList != null && !addressList.isEmpty()) {
                Address storedAddress = addressList.get(0);
                String addressIndex = storedAddress.getAddressIndex();
                String chainIndex = storedAddress.getChain().getChainIndex();
                String accountIndex = storedAddress.getChain().getAccount().getAccountIndex();

                // The stored index is hex: "000f" parses to 15, plus one is 16, formatted as
                // "0010". The pattern only pads to four digits, so "ffff" becomes "10000". An
                // index that is not hex makes parseInt throw NumberFormatException.
                String nextAddressIndex = String.format("%04x", Integer.parseInt(addressIndex, 16) + 1);

                Log.w("ReceiveModel", "Now AddressIndex: " + addressIndex);
                Log.w("ReceiveModel", "Next AddressIndex: " + nextAddressIndex);
                // Example: type "3C", account "00", chain "00" and next index "0010" give
                // "3C00000010".
                sb.append(type).append(accountIndex).append(chainIndex).append(nextAddressIndex);
            }
        }

        return sb.toString();
    }

    /**
     * Saves incoming addresses under chains already in the database and creates a Wallet for the
     * first of them only; returns null when no address matched a stored chain.
     */
    public Wallet addWallet(ReadableMap readableMap) {
        Wallet resultWallet = null;
        List<Address> addresses = new LinkedList<>();

        // Accounts and chains are parsed so the payload is walked level by level, but only the
        // address map is read after the loop.
        Map<String, List<Account>> accountMap = new HashMap<>();
        Map<String, List<Chain>> chainMap = new HashMap<>();
        Map<String, List<Address>> addressMap = new HashMap<>();
        ReadableArray readableArray = readableMap.getArray("data");
        for (int itemIndex = 0; itemIndex < readableArray.size(); itemIndex++) {
            ReadableArray accountArray = readableArray.getMap(itemIndex).getArray("account");
            String coinTypeKey = readableArray.getMap(itemIndex).getString("coinType");
            for (int accountIndex = 0; accountIndex < accountArray.size(); accountIndex++) {
                String accountKey = accountArray.getMap(accountIndex).getString("index");
                Account account = new Account();
                account.setAccountIndex(accountKey);
                if (accountMap.get(coinTypeKey) == null) {
                    List<Account> temps = new LinkedList<>();
                    accountMap.put(coinTypeKey, temps);
                    accountMap.get(coinTypeKey).add(account);
                } else {
                    accountMap.get(coinTypeKey).add(account);
                }
                ReadableArray chainArray = accountArray.getMap(accountIndex).getArray("chain");
                for (int chainIndex = 0; chainIndex < chainArray.size(); chainIndex++) {
                    String chainKey = chainArray.getMap(chainIndex).getString("index");
                    Chain chain = new Chain();
                    chain.setChainIndex(chainKey);
                    if (chainMap.get(coinTypeKey + accountKey) == null) {
                        List<Chain> temps = new LinkedList<>();
                        chainMap.put(coinTypeKey + accountKey, temps);
                        chainMap.get(coinTypeKey + accountKey).add(chain);
                    } else {
                        chainMap.get(coinTypeKey + accountKey).add(chain);
                    }
                    ReadableArray addressArray = chainArray.getMap(chainIndex).getArray("address");
                    for (int addressIndex = 0; addressIndex < addressArray.size(); addressIndex++) {
                        String addressKey = addressArray.getMap(addressIndex).getString("index");
                        String addressValue = addressArray.getMap(addressIndex).getString("value");
                        Address address = new Address();
                        address.setAddressIndex(addressKey);
                        address.setValue(addressValue);
                        // Addresses are grouped by coin type plus chain index, with no account
                        // index: coin type "3C" and chain "00" give key "3C00".
                        if (addressMap.get(coinTypeKey + chainKey) == null) {
                            List<Address> temps = new LinkedList<>();
                            addressMap.put(coinTypeKey + chainKey, temps);
                            addressMap.get(coinTypeKey + chainKey).add(address);
                        } else {
                            addressMap.get(coinTypeKey + chainKey).add(address);
                        }
                    }
                }
            }
        }
        //examine chain
        List<Chain> allChain = chainDao.loadAll();
        if (allChain != null && !allChain.isEmpty()) {
            for (Chain chain : allChain) {
                String type = chain.getAccount().getHdWallet().getCoinType();
                List<Address> tempAddresses = addressMap.get(type + chain.getChainIndex());
                if (tempAddresses != null && !tempAddresses.isEmpty()) {
                    for (Address address : tempAddresses) {
                        address.setChainId(chain.getId());
                        addresses.add(address);
                    }
                }
            }
        }

        // Coin types are loaded before the save so the new wallet can be linked to its
        // CurrencyType.
        if (!addresses.isEmpty()) {
            Map<String, CurrencyType> currencyTypesMap = getCurrencyTypesMap();
            /*===================================更新源数据===============================*/
            addressDao.saveInTx(addresses);


            // The chain, account and HD wallet are reached through the chainId set above, so this
            // must follow the attach loop; the first collected address is the one that becomes a
            // Wallet.
            Address address = addresses.get(0);
            String type = address.getChain().getAccount().getHdWallet().getCoinType();
            String accountIndex = address.getChain().getAccount().getAccountIndex();
            String chainIndex = address.getChain().getChainIndex();
            String addressIndex = address.getAddressIndex();
            // Address index "000a" gives key index 10 and label "11", so labels count from one.
            int keyIndex = Integer.parseInt(addressIndex, 16);
            StringBuffer buffer = new StringBuffer();
            buffer.append(type).append(accountIndex).append(chainIndex).append(addressIndex);
            Wallet wallet = new Wallet();
            // A coin type with no CurrencyType row gets a null currency type here, because the map
            // lookup returns null.
            wallet.setCurrencyType(currencyTypesMap.get(type));
            wallet.setCoinType(type);
            wallet.setKeyIndex(keyIndex);
            wallet.setKeyId(buffer.toString());
            wallet.setLabel(String.valueOf(keyIndex + 1));
            wallet.setAddress(address.getValue());
            // Every new wallet starts with currency "0".
            wallet.setCurrency("0");
            walletDao.save(wallet);
            resultWallet = wallet;
        }


        return resultWallet;
    }

    /**
     * Works like addWallet, but every matched address becomes a Wallet, all saved in one
     * transaction, and adding "3C" addresses also rebuilds the ether-family token trees.
     */
    public void syncWallet(ReadableMap readableMap) {
        List<Address> addresses = new LinkedList<>();
        List<Wallet> wallets = new LinkedList<>();

        Map<String, List<Account>> accountMap = new HashMap<>();
        Map<String, List<Chain>> chainMap = new HashMap<>();
        Map<String, List<Address>> addressMap = new HashMap<>();
        ReadableArray readableArray = readableMap.getArray("data");
        boolean hasEther = false;
        for (int itemIndex = 0; itemIndex < readableArray.size(); itemIndex++) {
            ReadableArray accountArray = readableArray.getMap(itemIndex).getArray("account");
            String coinTypeKey = readableArray.getMap(itemIndex).getString("coinType");
            // Only the exact "3C" coin type sets the flag; other ether-family types in the payload
            // do not.
            if (coinTypeKey.equals("3C")) {
                hasEther = true;
            }
            for (int accountIndex = 0; accountIndex < accountArray.size(); accountIndex++) {
                String accountKey = accountArray.getMap(accountIndex).getString("index");
                Account account = new Account();
                account.setAccountIndex(accountKey);
                if (accountMap.get(coinTypeKey) == null) {
                    List<Account> temps = new LinkedList<>();
                    accountMap.put(coinTypeKey, temps);
                    accountMap.get(coinTypeKey).add(account);
                } else {
                    accountMap.get(coinTypeKey).add(account);
                }
                ReadableArray chainArray = accountArray.getMap(accountIndex).getArray("chain");
                for (int chainIndex = 0; chainIndex < chainArray.size(); chainIndex++) {
                    String chainKey = chainArray.getMap(chainIndex).getString("index");
                    Chain chain = new Chain();
                    chain.setChainIndex(chainKey);
                    if (chainMap.get(coinTypeKey + accountKey) == null) {
                        List<Chain> temps = new LinkedList<>();
                        chainMap.put(coinTypeKey + accountKey, temps);
                        chainMap.get(coinTypeKey + accountKey).add(chain);
                    } else {
                        chainMap.get(coinTypeKey + accountKey).add(chain);
                    }
                    ReadableArray addressArray = chainArray.getMap(chainIndex).getArray("address");
                    for (int addressIndex = 0; addressIndex < addressArray.size(); addressIndex++) {
                        String addressKey = addressArray.getMap(addressIndex).getString("index");
                        String addressValue = addressArray.getMap(addressIndex).getString("value");
                        Address address = new Address();
                        address.setAddressIndex(addressKey);
                        address.setValue(addressValue);
                        if (addressMap.get(coinTypeKey + chainKey) == null) {
                            List<Address> temps = new LinkedList<>();
                            addressMap.put(coinTypeKey + chainKey, temps);
                            addressMap.get(coinTypeKey + chainKey).add(address);
                        } else {
                            addressMap.get(coinTypeKey + chainKey).add(address);
                        }
                    }
                }
            }
        }
        //examine chain
        List<Chain> allChain = chainDao.loadAll();
        if (allChain != null && !allChain.isEmpty()) {
            for (Chain chain : allChain) {
                String type = chain.getAccount().getHdWallet().getCoinType();
                List<Address> tempAddresses = addressMap.get(type + chain.getChainIndex());
                if (tempAddresses != null && !tempAddresses.isEmpty()) {
                    for (Address address : tempAddresses) {
                        address.setChainId(chain.getId());
                        addresses.add(address);
                    }
                }
            }
        }

        if (!addresses.isEmpty()) {
            // Looked up once so every wallet built in the loop can reuse the same map.
            Map<String, CurrencyType> digitalCoinHashMap = getCurrencyTypesMap();
            /*===================================更新源数据===============================*/
            addressDao.saveInTx(addresses);
            /*===================================更新钱包数据===============================*/
            for (Address address : addresses) {
                // Each address reaches its coin type through the chain id set in the attach loop,
                // so wallets of different coin types can come out of one call.
                String type = address.getChain().getAccount().getHdWallet().getCoinType();
                String accountIndex = address.getChain().getAccount().getAccountIndex();
                String chainIndex = address.getChain().getChainIndex();
                String addressIndex = address.getAddressIndex();
                int keyIndex = Integer.parseInt(addressIndex, 16);
                StringBuffer buffer = new StringBuffer();
                buffer.append(type).append(accountIndex).append(chainIndex).append(addressIndex);
                Wallet wallet = new Wallet();
                wallet.setCurrencyType(digitalCoinHashMap.get(type));
                wallet.setCoinType(type);
                wallet.setKeyIndex(keyIndex);
                wallet.setKeyId(buffer.toString());
                wallet.setLabel(String.valueOf(keyIndex + 1));
                wallet.setAddress(address.getValue());
                wallet.setCurrency("0");
                wallets.add(wallet);
            }
        }

        if (!wallets.isEmpty()) {
            walletDao.saveInTx(wallets);
        }


        //============如果新加入了以太坊家族或者以太坊新地址，就需要新添
        // Ether-family token records are rebuilt only when the payload contained "3C" and at least
        // one wallet was created in this call, whatever coin type that wallet has.
        if (hasEther && !wallets.isEmpty()) {//跟新以太坊家族的地址
            // Token types are read from the stored HD wallets before their trees are deleted; the
            // list leaves out "3C" itself.
            List<String> etherFamily = getEtherFamily();
            if (etherFamily.size() > 0) {
                // Each token's old tree, wallets and currency type are removed first, so the
                // rebuild copies the current "3C" address list instead of adding to stale rows.
                for (String type : etherFamily) {
                    deleteHdWalletsByTokenType(type);
                }
                addHdWalletsByTokenType(etherFamily);
            }
        }
    }

    /**
     * Returns false once the five highest key-index wallets of the coin type are all unused,
     * meaning none of their addresses appear in the transaction history. Example: of five newest
     * wallets two have history, count is 3, so the answer is true. With fewer than five wallets
     * the answer is always true.
     */
    public boolean isAllowNewAddress(String coinType) {
        Set<String> addressSet = new HashSet<>();
        int count = 0;
        int maxLimit = 5;
        // All transaction history of the coin type is loaded, so an address counts as used if any
        // record names it.
        List<TxHistory> txHistoryList = txHistoryDao.queryBuilder().where(TxHistoryDao.Properties.CoinType.eq(coinType)).list();
        // Only the five newest wallets by key index are checked; older unused wallets do not
        // count.
        List<Wallet> walletListDESC = walletDao.queryBuilder().where(WalletDao.Properties.CoinType.eq(coinType)).limit(maxLimit).orderDesc(WalletDao.Properties.KeyIndex).list();
        // addresses that already appear in the transaction history
        if (txHistoryList != null && !txHistoryList.isEmpty()) {
            for (TxHistory txHistory : txHistoryList) {
                addressSet.add(txHistory.getAddress());
            }
        }

        // count the newest addresses that have not been used yet
        if (walletListDESC != null && !walletListDESC.isEmpty()) {
            for (Wallet wallet : walletListDESC) {
                if (addressSet.contains(wallet.getAddress())) {
                    continue;
                } else {
                    count++;
                    if (count == maxLimit) {
                        break;
                    }
                }
            }
        }

        return count < maxLimit;
    }

    /**
     * Returns the coin types of stored HD wallets that CurrencyConfig counts as ether-family,
     * leaving out "3C"; two HD wallets with the same type add it twice.
     */
    public List<String> getEtherFamily() {
        List<HDWallet> hdWallets = hdWalletDao.loadAll();
        List<String> etherFamily = new ArrayList<>();
        for (HDWallet hdWallet : hdWallets) {
            if (CurrencyConfig.isEtherFamily(hdWallet.getCoinType())) {
                if (!hdWallet.getCoinType().equals("3C")) {
                    etherFamily.add(hdWallet.getCoinType());
                }
            }
        }
        return etherFamily;
    }

    /**
     * Clears the cached entities of the tree and currency tables so that later loads and relation
     * lookups read the current rows; wallet and transaction history caches are not cleared.
     */
    private void detachAll() {
        addressDao.detachAll();
        chainDao.detachAll();
        accountDao.detachAll();
        hdWalletDao.detachAll();
        currencyTypeDao.detachAll();
    }

    /**
     * Removes everything stored for one coin type: the key tree, its Wallet rows and its
     * CurrencyType rows. Nothing here checks that the type is a token, so passing "3C" would
     * remove those rows too.
     */
    public void deleteHdWalletsByTokenType(String type) {

        // Every HD wallet of the type goes, with all its accounts, chains and addresses.
        new WalletModel(context).deleteHdWalletTree(type);


        // Wallet rows are found by coin type alone; they are not linked to the deleted tree rows.
        List<Wallet> wallets = walletDao.queryBuilder().where(WalletDao.Properties.CoinType.eq(type)).list();

        if (!wallets.isEmpty()) {
            walletDao.deleteInTx(wallets);
        }

        // The currency type goes as well, and addHdWallets creates a fresh one when the token is
        // rebuilt.
        List<CurrencyType> currencyTypes = currencyTypeDao.queryBuilder().where(CurrencyTypeDao.Properties.CoinType.eq(type)).list();

        if (!currencyTypes.isEmpty()) {
            currencyTypeDao.deleteInTx(currencyTypes);
        }

    }

    /**
     * Rebuilds each token type's tree from the current "3C" wallets: one account "00" with one
     * chain "00" holding each "3C" address. Does nothing for a null or empty list or when no "3C"
     * wallet exists.
     */
    public void addHdWalletsByTokenType(List<String> typeList) {

        if (typeList == null || typeList.size() == 0) {
            return;
        }

        // The "3C" wallets are read once, before the loop, and reused for every token type.
        List<Wallet> walletListDESC = getWalletsByKeyIdDesc("3C");
        if (walletListDESC == null || walletListDESC.isEmpty())
            return;

        for (String type : typeList) {
            // Fresh arrays are made for each token type so one token's addresses never end up in
            // another token's payload.
            WritableArray writableArrayChain = new WritableNativeArray();
            WritableArray writableArrayAddress = new WritableNativeArray();
            WritableArray writableArrayAccount = new WritableNativeArray();
            WritableArray writableArrayMain = new WritableNativeArray();

            for (Wallet wallet : walletListDESC) {
                // Wallets without an address, such as the empty wallet addWallets makes for an HD
                // wallet with no accounts, are skipped.
                if (!TextUtils.isEmpty(wallet.getAddress())) {
                    WritableMap writableMap = Arguments.createMap();
                    // The key index goes back through StringUtils.algorismToHEXString with width 4
                    // to become the address index, which addWallets later parses as hex.
                    String addressIndex = StringUtils.algorismToHEXString(wallet.getKeyIndex(), 4);
                    writableMap.putString("index", addressIndex);
                    writableMap.putString("value", wallet.getAddress());
                    writableArrayAddress.pushMap(writableMap);
                }
            }

            // If no "3C" wallet has an address, the chain and account arrays stay empty, so the
            // token gets an HD wallet and currency type with no accounts. addWallets then gives it
            // one empty wallet.
            if (writableArrayAddress.size() > 0) {
                WritableMap writableMap = Arguments.createMap();

                writableMap.putString("index", "00");
                writableMap.putArray("address", writableArrayAddress);
                writableArrayChain.pushMap(writableMap);
            }

            if (writableArrayChain.size() > 0) {
                WritableMap writableMap = Arguments.createMap();

                writableMap.putString("index", "00");
                writableMap.putArray("chain", writableArrayChain);
                writableArrayAccount.pushMap(writableMap);
            }

            // The payload has one item per call, so the token's CurrencyType gets order number 0
            // in addHdWallets.
            WritableMap coinMap = Arguments.createMap();
            coinMap.putString("coinType", type);
            coinMap.putArray("account", writableArrayAccount);
            writableArrayMain.pushMap(coinMap);

            WritableMap objectMap = Arguments.createMap();
            objectMap.putArray("data", writableArrayMain);

            // The tree must be stored first, because addWallets builds Wallet rows by reading the
            // stored tree.
            addHdWallets(objectMap);
            addWallets(type);

        }
    }

    /**
     * Despite its name, the query orders by key index, highest first.
     */
    public List<Wallet> getWalletsByKeyIdDesc(String type) {
        return walletDao.queryBuilder().where(WalletDao.Properties.CoinType.eq(type)).orderDesc(WalletDao.Properties.KeyIndex).list();
    }

    /**
     * Stores a full key tree from a payload one level at a time. Each level is saved before the
     * next level is loaded, so parent rows have ids when children are linked to them.
     */
    public void addHdWallets(ReadableMap readableMap) {

        List<HDWallet> hdWallets = new LinkedList<>();
        List<Account> accounts = new LinkedList<>();
        List<Chain> chains = new LinkedList<>();
        List<Address> addresses = new LinkedList<>();
        List<CurrencyType> currencyTypes = new LinkedList<>();

        Map<String, List<Account>> accountMap = new HashMap<>();
        Map<String, List<Chain>> chainMap = new HashMap<>();
        Map<String, List<Address>> addressMap = new HashMap<>();
        ReadableArray readableArray = readableMap.getArray("data");
        for (int itemIndex = 0; itemIndex < readableArray.size(); itemIndex++) {
            String coinTypeKey = readableArray.getMap(itemIndex).getString("coinType");

            // Each payload item adds a new HD wallet and CurrencyType without checking whether
            // that coin type is already stored.
            HDWallet hdWallet = new HDWallet();
            hdWallet.setCoinType(coinTypeKey);
            hdWallets.add(hdWallet);

            CurrencyType currencyType = new CurrencyType();
            currencyType.setCoinType(coinTypeKey);
            currencyType.setEnable(true);
            // The order number is the item's position in this payload, so it restarts at 0 on
            // every call.
            currencyType.setOrderNumber(itemIndex);
            currencyTypes.add(currencyType);

            ReadableArray accountArray = readableArray.getMap(itemIndex).getArray("account");

            for (int accountIndex = 0; accountIndex < accountArray.size(); accountIndex++) {
                String accountKey = accountArray.getMap(accountIndex).getString("index");
                Account account = new Account();
                account.setAccountIndex(accountKey);
                // Accounts are grouped by coin type; chains by coin type plus account index, for
                // example "3C" and "00" give "3C00"; addresses by coin type plus chain index.
                if (accountMap.get(coinTypeKey) == null) {
                    List<Account> temps = new LinkedList<>();
                    accountMap.put(coinTypeKey, temps);
                    accountMap.get(coinTypeKey).add(account);
                } else {
                    accountMap.get(coinTypeKey).add(account);
                }
                ReadableArray chainArray = accountArray.getMap(accountIndex).getArray("chain");
                for (int chainIndex = 0; chainIndex < chainArray.size(); chainIndex++) {
                    String chainKey = chainArray.getMap(chainIndex).getString("index");
                    Chain chain = new Chain();
                    chain.setChainIndex(chainKey);
                    if (chainMap.get(coinTypeKey + accountKey) == null) {
                        List<Chain> temps = new LinkedList<>();
                        chainMap.put(coinTypeKey + accountKey, temps);
                        chainMap.get(coinTypeKey + accountKey).add(chain);
                    } else {
                        chainMap.get(coinTypeKey + accountKey).add(chain);
                    }
                    ReadableArray addressArray = chainArray.getMap(chainIndex).getArray("address");
                    for (int addressIndex = 0; addressIndex < addressArray.size(); addressIndex++) {
                        String addressKey = addressArray.getMap(addressIndex).getString("index");
                        String addressValue = addressArray.getMap(addressIndex).getString("value");
                        Address address = new Address();
                        address.setAddressIndex(addressKey);
                        address.setValue(addressValue);
                        if (addressMap.get(coinTypeKey + chainKey) == null) {
                            List<Address> temps = new LinkedList<>();
                            addressMap.put(coinTypeKey + chainKey, temps);
                            addressMap.get(coinTypeKey + chainKey).add(address);
                        } else {
                            addressMap.get(coinTypeKey + chainKey).add(address);
                        }
                    }
                }
            }
        }

        //examine hdWallet
        if (!hdWallets.isEmpty()) {
            // Saving gives the new HD wallets their ids, which the account step below reads back
            // through loadAll.
            hdWalletDao.saveInTx(hdWallets);
        }
        if (!currencyTypes.isEmpty()) {
            currencyTypeDao.saveInTx(currencyTypes);
        }

        //examine account
        List<HDWallet> allHdWallet = hdWalletDao.loadAll();
        if (allHdWallet != null && !allHdWallet.isEmpty()) {
            for (HDWallet hdWallet : allHdWallet) {
                List<Account> tempAccounts = accountMap.get(hdWallet.getCoinType());
                if (tempAccounts != null && !tempAccounts.isEmpty()) {
                    for (Account account : tempAccounts) {
                        account.setHdWalletId(hdWallet.getId());
                        accounts.add(account);
                    }
                }
            }
        }
        if (!accounts.isEmpty()) {
            accountDao.saveInTx(accounts);
        }
        //examine chain
        List<Account> allAccount = accountDao.loadAll();
        if (allAccount != null && !allAccount.isEmpty()) {
            for (Account account : allAccount) {
                // The account's HD wallet is resolved through the hdWalletId set above; the coin
                // type and account index together pick the chain list.
                List<Chain> tempChains = chainMap.get(account.getHdWallet().getCoinType() + account.getAccountIndex());
                if (tempChains != null && !tempChains.isEmpty()) {
                    for (Chain chain : tempChains) {
                        chain.setAccountId(account.getId());
                        chains.add(chain);
                    }
                }
            }
        }
        if (!chains.isEmpty()) {
            chainDao.saveInTx(chains);
        }
        //examine address
        List<Chain> allChain = chainDao.loadAll();
        if (allChain != null && !allChain.isEmpty()) {
            for (Chain chain : allChain) {
                // Chains reach their coin type through account and HD wallet; the coin type and
                // chain index together pick the address list.
                List<Address> tempAddresses = addressMap.get(chain.getAccount().getHdWallet().getCoinType() + chain.getChainIndex());
                if (tempAddresses != null && !tempAddresses.isEmpty()) {
                    for (Address address : tempAddresses) {
                        address.setChainId(chain.getId());
                        addresses.add(address);
                    }
                }
            }
        }

        if (!addresses.isEmpty()) {
            addressDao.saveInTx(addresses);
        }


    }

    /**
     * Replaces all Wallet rows of one coin type with one row per stored address of its HD wallets.
     * An HD wallet with no accounts gets a single wallet with no address or key index.
     */
    public void addWallets(String type) {
        // Loaded after the caches are cleared, so accounts, chains and addresses just saved by
        // addHdWallets are visible through the relations below.
        List<HDWallet> hdWallets = getHDWallets();
        List<Wallet> walletList = new LinkedList<>();
        Map<String, CurrencyType> map = getCurrencyTypesMap();
        if (hdWallets != null && !hdWallets.isEmpty()) {
            // Old wallets of the type are removed only when at least one HD wallet exists; with
            // none, nothing is deleted and nothing is added.
            deleteWallets(type);
            for (HDWallet hdWallet : hdWallets) {
                if (!hdWallet.getCoinType().equals(type)) {
                    continue;
                }
                List<Account> accounts = hdWallet.getAccounts();
                if (accounts == null || accounts.isEmpty()) {
                    Wallet emptyWallet = new Wallet();//初次导入钱包，如果没有地址，先生成一个空钱包
                    emptyWallet.setCurrencyType(map.get(hdWallet.getCoinType()));
                    emptyWallet.setCoinType(hdWallet.getCoinType());
                    emptyWallet.setCurrency("0");
                    walletList.add(emptyWallet);
                    continue;
                }

                for (Account account : accounts) {
                    List<Chain> chains = account.getChains();
                    // Accounts with no chains and chains with no addresses add no wallet, unlike
                    // an HD wallet with no accounts.
                    if (chains == null || chains.isEmpty()) {
                        continue;
                    }
                    for (Chain chain : chains) {
                        List<Address> addresses = chain.getAddresses();
                        if (addresses == null || addresses.isEmpty()) {
                            continue;
                        }

                        for (Address address : addresses) {
                            String coinType = hdWallet.getCoinType();
                            String accountIndex = account.getAccountIndex();
                            String chainIndex = chain.getChainIndex();
                            String addressIndex = address.getAddressIndex();

                            StringBuffer buffer = new StringBuffer();
                            // The key id joins coin type, account, chain and address index; "60",
                            // "00", "00", "0003" give "6000000003", key index 3 and label "4".
                            buffer.append(coinType).append(accountIndex).append(chainIndex).append(addressIndex);

                            int keyIndex = Integer.parseInt(address.getAddressIndex(), 16);

                            Wallet wallet = new Wallet();
                            wallet.setCurrencyType(map.get(hdWallet.getCoinType()));
                            wallet.setCoinType(hdWallet.getCoinType());
                            wallet.setKeyIndex(keyIndex);
                            wallet.setKeyId(buffer.toString());
                            wallet.setLabel(String.valueOf(keyIndex + 1));
                            wallet.setAddress(address.getValue());
                            wallet.setCurrency("0");
                            walletList.add(wallet);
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
     * Clears the entity caches before loading so the HD wallets and their lazily loaded children
     * come fresh from the database.
     */
    public List<HDWallet> getHDWallets() {
        detachAll();
        return hdWalletDao.loadAll();
    }

    /**
     * Deletes the coin type's wallets one row at a time rather than in a single transaction.
     */
    public void deleteWallets(String type) {
        List<Wallet> walletList = walletDao.queryBuilder().where(WalletDao.Properties.CoinType.eq(type)).list();
        if (walletList != null && walletList.size() > 0) {
            for (Wallet wallet : walletList) {
                walletDao.delete(wallet);
            }
        }
    }


}
