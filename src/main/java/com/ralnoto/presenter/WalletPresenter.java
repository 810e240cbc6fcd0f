/*
 * Loads wallet balances and exchange rates for the wallet screen through React Native modules, and
 * compares the connected card with the stored one. handleRnEvent receives each reply and, while
 * the inherited isExecChangeCardEvent flag is set, ignores all of them. A GET_CARD_INFO reply
 * chooses between running the pending action and showing a change-card view. After SETUP_ACCOUNT
 * adds coins that had failed before, the new coins are split into up to two batches. These are
 * fetched one at a time: balances first, then exchange rates. The counters and batch maps are
 * shared by those handlers, so each reply must arrive before the next batch is requested.
 */
package com.ralnoto.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.TotalWallet;
import com.ralnoto.bean.UpdateBalance;
import com.ralnoto.config.CurrencyConfig;
import com.ralnoto.entity.Wallet;
import com.ralnoto.event.BleConnectStateEvent;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.PaymentModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.WalletView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;

public class WalletPresenter extends ChangeCardPresenter {

    private WalletView walletView;
    private ReactContext reactContext;
    private WalletModel walletModel;
    /**
     * Set only when SETUP_ACCOUNT adds coins. It makes the last balance batch also push the totals
     * through updateBalance, and it is cleared once that is done.
     */
    private boolean isNeedUpdateBalance = false;
    /**
     * Balance batches still outstanding. It is also the key in getBalanceMaps of the batch to
     * request next, so batches are consumed from the highest index down to 1.
     */
    private int getBalanceCount = 0;
    /**
     * Same role as getBalanceCount for the exchange-rate batches in getExchangeMaps. Zero means a
     * single request covering every coin type.
     */
    private int getExchangeRateCount = 0;
    /**
     * Batch index 1 or 2 mapped to the coin types in that batch. Both maps are rebuilt by each
     * SETUP_ACCOUNT that adds coins.
     */
    private Map<Integer, List<String>> getBalanceMaps = null;
    private Map<Integer, List<String>> getExchangeMaps = null;

    public WalletPresenter(WalletView walletView, ReactContext reactContext) {
        super(walletView, reactContext);
        this.walletView = walletView;
        this.reactContext = reactContext;
        // This presenter keeps its own WalletModel instance for the balance and rate bookkeeping
        // below.
        walletModel = new WalletModel(reactContext);
    }

    //deal with the balance data
    @Override
    public void getAddressesBalance() {
        List<AddressBalance> addressBalances = new LinkedList<>();
        Map<String, List<Wallet>> mapWallet = walletModel.getWalletsMap();
        if (!mapWallet.isEmpty()) {
            List<Wallet> wallets;
            for (String key : mapWallet.keySet()) {
                List<String> addresses = new LinkedList<>();
                wallets = mapWallet.get(key);
                if (wallets != null && !wallets.isEmpty()) {
                    for (Wallet wallet : wallets) {
                        // TextUtils.isEmpty covers both null and "", so wallets without an address
                        // are left out of the request.
                        if (!TextUtils.isEmpty(wallet.getAddress())) {
                            addresses.add(wallet.getAddress());
                        }
                    }
                }
                // Coin types with no usable address get no entry at all. For example, {A: [w1], B:
                // [w2 with no address]} sends only A.
                if (addresses.size() > 0) {
                    AddressBalance addressBalance = new AddressBalance();
                    addressBalance.setCoinType(key);
                    addressBalance.setAddresses(addresses);
                    addressBalances.add(addressBalance);
                }
            }
        }
        reactContext.getNativeModule(WalletModule.class).getAddressesBalance(addressBalances);
    }

    //deal with the balance data
    public void getAddressesBalance(List<String> coinTypes) {
        List<AddressBalance> addressBalances = new LinkedList<>();
        Map<String, List<Wallet>> mapWallet = walletModel.getWalletsMap();
        if (!mapWallet.isEmpty()) {
            List<Wallet> wallets;
            // Walks the requested batch instead of the whole map, so a coin type absent from the
            // map or without addresses is dropped.
            for (String key : coinTypes) {
                List<String> addresses = new LinkedList<>();
                wallets = mapWallet.get(key);
                if (wallets != null && !wallets.isEmpty()) {
                    for (Wallet wallet : wallets) {
                        if (!TextUtils.isEmpty(wallet.getAddress())) {
                            addresses.add(wallet.getAddress());
                        }
                    }
                }
                if (addresses.size() > 0) {
                    AddressBalance addressBalance = new AddressBalance();
                    addressBalance.setCoinType(key);
                    addressBalance.setAddresses(addresses);
                    addressBalances.add(addressBalance);
                }
            }
        }
        reactContext.getNativeModule(WalletModule.class).getAddressesBalance(addressBalances);
    }

    public void getExchangeRate() {
        List<String> rateAddress = new LinkedList<>();
        Map<String, List<Wallet>> mapWallet = walletModel.getWalletsMap();
        if (!mapWallet.isEmpty()) {
            for (String key : mapWallet.keySet()) {
                // The rate service expects this coin type under the longer key, so it is rewritten
                // before it is added; every other key is sent unchanged.
                if (key.equals("3CC2")) {
                    key = "C2:0x86fa049857e0209aa7d9e616f7eb3b3b78ecfdb0";
                }
                rateAddress.add(key);
            }
        }
        // An empty wallet map still sends an empty list; the reply arrives as GET_EXCHANGE_RATE.
        reactContext.getNativeModule(PaymentModule.class).getExchangeRate(rateAddress);
    }

    //while balances changed , deal with the exchange rate int you hold
    public void getExchangeRate(List<String> coinTypes) {
        List<String> rateAddress = new LinkedList<>();
        Map<String, List<Wallet>> mapWallet = walletModel.getWalletsMap();
        if (!mapWallet.isEmpty()) {
            for (String key : mapWallet.keySet()) {
                // The batch holds the wallet's coin types, so it is filtered before 3CC2 is
                // rewritten to the long key.
                if (!coinTypes.contains(key)) {
                    continue;
                }
                if (key.equals("3CC2")) {
                    key = "C2:0x86fa049857e0209aa7d9e616f7eb3b3b78ecfdb0";
                }
                rateAddress.add(key);
            }
        }
        reactContext.getNativeModule(PaymentModule.class).getExchangeRate(rateAddress);
    }

    //when get the data, final to update balance info
    @Override
    public void updateBalance(Map<String, Double> map) {
        // Same conversion as the balance push in VerificationPresenter; here the UPDATE_BALANCE
        // reply leads to disConnectBle.
        Log.e("WalletPresenter", "updateBalance: ");
        List<UpdateBalance> updateBalances = new LinkedList<>();
        for (String key : map.keySet()) {
            Double balance = map.get(key);
            UpdateBalance updateBalance = new UpdateBalance();
            updateBalance.setCoinType(key);
            updateBalance.setBalance(balance);
            updateBalances.add(updateBalance);
        }
        reactContext.getNativeModule(WalletModule.class).updateBalance(updateBalances, reactContext);
    }

    @Subscribe
    public void handleBleConnectStateEvent(BleConnectStateEvent event) {
        // Forwards the Bluetooth state from the event unchanged.
        walletView.onConnectResult(event.getBleState());
    }

    //handle rn event
    @Subscribe
    @Override
    public void handleRnEvent(RNEvent rnEvent) {
        // While the inherited flag is set, every RN reply, including balance and rate replies, is
        // dropped here.
        if (isExecChangeCardEvent) {
            return;
        }
        ReadableMap result = rnEvent.getResult();
        String event = result.getString("event");
        String status = result.getString("status");

        switch (event) {
            case "GET_CARD_INFO": {
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    ReadableMap map = result.getMap("data");
                    boolean isPair = map.getBoolean("pairStatus");
                    boolean isFreeze = map.getBoolean("freezeStatus");
                    boolean isEmptyWallet = !map.getBoolean("walletStatus");
                    boolean isCardRecognized = map.getBoolean("isCardRecognized");
                    boolean isShowFullAddress = map.getBoolean("showFullAddress");
                    String accountDigest = map.getString("accountDigest");
                    int pairRemainTimes = map.getInt("pairRemainTimes");

                    Log.w("WalletPresenter", "isPair: " + isPair);
                    Log.w("WalletPresenter", "isFreeze: " + isFreeze);
                    Log.w("WalletPresenter", "isEmptyWallet: " + isEmptyWallet);
                    Log.w("WalletPresenter", "isCardRecognized: " + isCardRecognized);
                    Log.w("WalletPresenter", "isShowFullAddress: " + isShowFullAddress);
                    Log.w("WalletPresenter", "accountDigest: " + accountDigest);
                    Log.w("WalletPresenter", "pairRemainTimes: " + pairRemainTimes);

                    // A digest equal to the stored one means the same card is connected, so the
                    // flag is cleared and the pending action runs. A different card with an empty
                    // wallet also clears it. A different card that holds a wallet leaves the flag
                    // as it is and shows the change-card view with the new digest.
                    String digest = SharedPreferencesUtils.readAccountDigestPref(reactContext);
                    if (accountDigest.equals(digest)) {
                        isExecChangeCardEvent = false;
                        walletView.onExecAction();
                    } else {
                        if (isEmptyWallet) {
                            isExecChangeCardEvent = false;
                            walletView.onShowChangeCardViewByEmptyWallet();
                        } else {
                            walletView.onShowChangeCardView(accountDigest);
                        }
                    }
                } else {
                    walletView.onShowReTryView();
                }
                break;
            }
            case "GET_BALANCE": {
                // The decrement is guarded so the count never goes below zero. In the plain flow,
                // where no batches were set up, it simply stays at zero.
                if (getBalanceCount != 0) {
                    getBalanceCount--;
                }
                //deal with the balance data
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // A failed batch still counts as done; it just adds no balances before the
                    // next batch or the totals.
                    walletModel.updateWalletCurrency(result);
                }
                if (isNeedUpdateBalance) {
                    if (getBalanceCount == 0) {
                        Map<String, Double> currencyMap = walletModel.getTotalCurrencyMap();
                        List<TotalWallet> wallets = walletModel.getTotalWallets(currencyMap);
                        walletView.onInitTotalWallet(wallets);
                        updateBalance(currencyMap);
                        isNeedUpdateBalance = false;
                    } else {
                        // More batches remain, so the next lower index is requested. For example,
                        // with counts 2 and 1 the token batch goes first and the other batch
                        // second.
                        getAddressesBalance(getBalanceMaps.get(getBalanceCount));
                    }
                } else {
                    if (getBalanceCount == 0) {
                        Map<String, Double> currencyMap = walletModel.getTotalCurrencyMap();
                        List<TotalWallet> wallets = walletModel.getTotalWallets(currencyMap);
                        walletView.onInitTotalWallet(wallets);
                    } else {
                        getAddressesBalance(getBalanceMaps.get(getBalanceCount));
                    }
                }
                // The exchange-rate phase starts only after the last balance reply: the batched
                // form if SETUP_ACCOUNT set it up, otherwise one request for every coin type.
                if (getBalanceCount == 0) {
                    if (getExchangeRateCount != 0) {
                        getExchangeRate(getExchangeMaps.get(getExchangeRateCount));
                    } else {
                        getExchangeRate();
                    }
                }

                break;
            }
            case "GET_EXCHANGE_RATE": {
                // Mirrors the balance counter: each reply, successful or not, uses up one batch.
                if (getExchangeRateCount != 0) {
                    getExchangeRateCount--;
                }
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    Map<String, Double> map = new HashMap<>();
                    ReadableArray array = result.getArray("data");
                    for (int i = 0; i < array.size(); i++) {
                        ReadableMap data = array.getMap(i);
                        String tokenAddress = data.getString("coinType");
                        // A missing rate becomes 0.0. A rate string that is not a number makes
                        // Double.parseDouble throw NumberFormatException.
                        String rateStr = "0";
                        if (data.hasKey("rate")) {
                            rateStr = data.getString("rate");
                        }
                        map.put(tokenAddress, Double.parseDouble(rateStr));
                    }
                    // Rates from each batch are handed to the model as they arrive, so the totals
                    // computed after the last batch include all of them.
                    walletModel.handleExchangeRate(map);
                    if (getExchangeRateCount == 0) {
                        walletView.onGettingData(false);
                        Map<String, Double> currencyMap = walletModel.getTotalCurrencyMap();
                        String exchangeRate = walletModel.getTotalExchangeRate(currencyMap);
                        walletView.onTotalExchangeRate(exchangeRate);
                    }
                } else {
                    // On failure the totals are still shown from whatever rates the model already
                    // holds, and the loading state is cleared.
                    if (getExchangeRateCount == 0) {
                        walletView.onGettingData(false);
                        Map<String, Double> currencyMap = walletModel.getTotalCurrencyMap();
                        String exchangeRate = walletModel.getTotalExchangeRate(currencyMap);
                        walletView.onTotalExchangeRate(exchangeRate);
                    }
                }
                // Checked after the status branches, so a failed batch does not stop the remaining
                // ones from being requested.
                if (getExchangeRateCount != 0) {
                    getExchangeRate(getExchangeMaps.get(getExchangeRateCount));
                }
                break;
            }
            case "SETUP_ACCOUNT": {
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // The coins that were failed before but are not failed after this result are
                    // the ones just added. For example, old [X, Y] and new [Y] give [X].
                    List<String> oldCoinTypes = walletModel.getFailedCoins();
                    walletModel.addHdWalletsForFailedCoins(result);
                    List<String> newCoinTypes = walletModel.getFailedCoins();
                    List<String> addCoinTypes = new ArrayList<>();
                    for (String coinType : oldCoinTypes) {
                        if (!newCoinTypes.contains(coinType)) {
                            addCoinTypes.add(coinType);
                        }
                    }
                    // Nothing was added, so all batch state is reset and the method returns with
                    // no balance fetch.
                    if (addCoinTypes.size() == 0) {
                        getExchangeRateCount = 0;
                        getBalanceCount = 0;
                        isNeedUpdateBalance = false;
                        walletView.onNothingChange();
                        return;
                    } else {
                        List<String> other = new ArrayList<>();
                        List<String> token = new ArrayList<>();
                        for (String coinType : addCoinTypes) {
                            // Ether-family types other than "3C" and the long key go to the token
                            // batch; everything else goes to the other batch.
                            if (CurrencyConfig.isEtherFamily(coinType)
                                    && (!coinType.equals("3C"))
                                    && (!coinType.equals("C2:0x86fa049857e0209aa7d9e616f7eb3b3b78ecfdb0"))) {
                                token.add(coinType);
                            } else {
                                other.add(coinType);
                            }
                        }
                        getExchangeRateCount = 0;
                        getBalanceCount = 0;
                        isNeedUpdateBalance = true;
                        if (getBalanceMaps == null) {
                            getBalanceMaps = new HashMap<>();
                        } else {
                            getBalanceMaps.clear();
                        }
                        if (getExchangeMaps == null) {
                            getExchangeMaps = new HashMap<>();
                        } else {
                            getExchangeMaps.clear();
                        }
                        // Batches are numbered in this order: with both present, other is 1 and
                        // token is 2. Because getBalanceCount ends at the highest index, the token
                        // batch is requested first.
                        if (other.size() > 0) {
                            getBalanceCount++;
                            getExchangeRateCount++;
                            getBalanceMaps.put(getBalanceCount, other);
                            getExchangeMaps.put(getExchangeRateCount, other);
                        }
                        if (token.size() > 0) {
                            getBalanceCount++;
                            getExchangeRateCount++;
                            getBalanceMaps.put(getBalanceCount, token);
                            getExchangeMaps.put(getExchangeRateCount, token);
                        }
                        if (getBalanceMaps.size() > 0) {
                            getAddressesBalance(getBalanceMaps.get(getBalanceCount));
                        } else {
                            walletView.onNothingChange();
                        }

                    }
                } else {
                    walletView.onShowReTryView();
                }
                break;
            }
            case "UPDATE_BALANCE": {
                // Runs after the balance push reply whatever its status, and ends the
                // SETUP_ACCOUNT chain.
                disConnectBle();
                break;
            }
        }
    }

}
