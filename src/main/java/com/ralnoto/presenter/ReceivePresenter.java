/*
 * Runs the receive-coin screen for one coin type set through setCoinType. It lists that coin's
 * addresses by key id, fetches its transaction history, creates new addresses and syncs balances.
 * Requests go to the WalletModule and HistoryModule native modules, and results return as RNEvent
 * objects handled in handleRnEvent, which ignores everything while the inherited
 * isExecChangeCardEvent flag is set. A new address takes two steps: generateNewAddress sets a
 * flag, and the next successful GET_TX_HISTORY reply runs the allowance check and, if allowed,
 * requests the address.
 */
package com.ralnoto.presenter;

import android.text.TextUtils;
import android.util.Log;

import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.AddressBalance;
import com.ralnoto.bean.NewAddress;
import com.ralnoto.bean.TxHistoryData;
import com.ralnoto.bean.UpdateBalance;
import com.ralnoto.config.CurrencyConfig;
import com.ralnoto.entity.Wallet;
import com.ralnoto.event.BleConnectStateEvent;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.HistoryModel;
import com.ralnoto.model.ReceiveModel;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.HistoryModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.view.ReceiveView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;

/**
 * 收币界面
 */
public class ReceivePresenter extends ChangeCardPresenter {
    private ReceiveView receiveView;
    private ReceiveModel receiveModel;
    private HistoryModel historyModel;
    private WalletModel walletModel;
    private String coinType;
    private ReactContext reactContext;
    private boolean mGenerateNewAddress;    //是否需要产生新地址
    private List<String> failedCoins;
    private List<Wallet> wallets;   //当前币地址列表

    public ReceivePresenter(ReceiveView receiveView, ReactContext reactContext) {
        super(receiveView, reactContext);
        this.receiveView = receiveView;
        this.reactContext = reactContext;
        walletModel = new WalletModel(reactContext);
        receiveModel = new ReceiveModel(reactContext);
        historyModel = new HistoryModel(reactContext);
        failedCoins = walletModel.getFailedCoins();
    }

    /**
     * 收币界面，Coin 地址列表初始化
     * <p>
     * 根据KeyId倒叙显示收币地址
     */
    public void initReceiveAddress() {
        // coinType must already be set through setCoinType, or null is passed to the model. The
        // list assigned here is the object handed to the view, and the NEW_ADDRESS branch later
        // clears and refills it.
        wallets = walletModel.getWalletsByKeyIdDesc(coinType);
        receiveView.onInitReceiveAddress(wallets);
    }

    /**
     * get 交易记录
     * <p>
     * 取该币的5个地址来获取交易记录
     */
    public void getTxHistory() {
        // Clearing the inherited flag lets handleRnEvent process results again, including the
        // GET_TX_HISTORY reply to this request.
        isExecChangeCardEvent = false;
        List<String> addresses = new LinkedList<>();
        // Only the addresses returned by getWalletsByLimit5 are sent. With none, one request entry
        // still goes out with an empty address list.
        List<Wallet> wallets = walletModel.getWalletsByLimit5(coinType);
        if (wallets != null && !wallets.isEmpty()) {
            for (Wallet wallet : wallets) {
                addresses.add(wallet.getAddress());
            }
        }
        List<TxHistoryData> historyDataList = new LinkedList<>();
        TxHistoryData txHistoryData = new TxHistoryData();
        txHistoryData.setCoinType(coinType);
        txHistoryData.setAddresses(addresses);
        historyDataList.add(txHistoryData);
        reactContext.getNativeModule(HistoryModule.class).getTxHistory(historyDataList);
    }


    /**
     * 判断是否允许创建新地址
     */
    public void canAllowNewAddress() {
        // When the model refuses, the view shows the not-allowed notice and no native request is
        // made.
        if (allowNewAddress()) {
            doNewAddress();
        } else {
            receiveView.onShowNotAllowNewAddressView();
        }
    }

    /**
     * 是否允许新建地址
     *
     * @return
     */
    public boolean allowNewAddress() {
        return receiveModel.isAllowNewAddress(coinType);
    }

    /**
     * 产生新地址
     */
    public void doNewAddress() {
        String keyId = receiveModel.newAddress(coinType);
        // A null or empty key id from the model ends the call without telling the view.
        if (TextUtils.isEmpty(keyId)) {
            return;
        }
        Log.w("ReceivePresenter", "KeyId: " + keyId);
        NewAddress newAddress = new NewAddress();
        newAddress.setKeyId(keyId);
        reactContext.getNativeModule(WalletModule.class).newAddress(newAddress);
    }

    /**
     * 拿到全部账户
     */
    @Override
    public void getAddressesBalance() {
        // Groups stored addresses by coin type key into one AddressBalance each. A key with a null
        // or empty list still sends an entry with no addresses, and the reply arrives as
        // GET_BALANCE.
        List<AddressBalance> addressBalanceList = new LinkedList<>();
        Map<String, List<Wallet>> walletsMap = walletModel.getWalletsMap();

        if (!walletsMap.isEmpty()) {
            Set<String> keySet = walletsMap.keySet();

            for (String key : keySet) {
                List<String> addresses = new LinkedList<>();
                List<Wallet> wallets = walletsMap.get(key);

                if (wallets != null && !wallets.isEmpty()) {
                    for (Wallet wallet : wallets) {
                        addresses.add(wallet.getAddress());
                    }
                }
                AddressBalance addressBalance = new AddressBalance();
                addressBalance.setCoinType(key);
                addressBalance.setAddresses(addresses);
                addressBalanceList.add(addressBalance);
            }
        }
        reactContext.getNativeModule(WalletModule.class).getAddressesBalance(addressBalanceList);
    }

    /**
     * 获取本地所有货币
     *
     * @param walletsMap
     */
    @Override
    public void updateBalance(Map<String, Double> walletsMap) {
        // Turns each coin type's total into an UpdateBalance. The reply arrives as UPDATE_BALANCE
        // and its status goes to the view unchanged.
        List<UpdateBalance> balanceList = new LinkedList<>();
        Set<String> keySet = walletsMap.keySet();
        for (String key : keySet) {
            Double balance = walletsMap.get(key);
            UpdateBalance updateBalance = new UpdateBalance();
            updateBalance.setCoinType(key);
            updateBalance.setBalance(balance);
            balanceList.add(updateBalance);
        }
        reactContext.getNativeModule(WalletModule.class).updateBalance(balanceList, reactContext);
    }

    /**
     * 设备连接状态
     *
     * @param event
     */
    @Subscribe
    public void handleBleConnectStateEvent(BleConnectStateEvent event) {
        // Forwards each BLE connection state change to the view unchanged.
        receiveView.onConnectResult(event.getBleState());
    }

    /**
     * RN 操作事件
     *
     * @param event
     */
    @Override
    @Subscribe
    public void handleRnEvent(RNEvent event) {
        //换卡事件处理期间忽略 RN 事件
        if (isExecChangeCardEvent) return;
        ReadableMap map = event.getResult();
        String requestEvent = map.getString("event");
        String status = map.getString("status");
        Log.e("ReceivePresenter", "handleRnEvent: event = " + requestEvent + " status = " + status);
        // A null event string throws NullPointerException in this switch. Events without a case
        // here fall to default and are ignored.
        switch (requestEvent) {
            case "GET_BALANCE":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    walletModel.updateWalletCurrency(map);
                    updateBalance(walletModel.getTotalCurrencyMap());
                } else {
                    // Unlike the password presenter, a failed balance fetch here ends the progress
                    // display.
                    receiveView.onCancelProgress();
                }
                break;
            case "UPDATE_BALANCE":
                receiveView.onSyncBalanceResult(status);
                break;
            case "SYNC_KEYID":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // On success, the view is always told whether a sync happened. receiveModel
                    // stores the synced wallet only when isSync is true.
                    boolean isSync = walletModel.isSyncAddress(map);
                    Log.e("ReceivePresenter", "handleRnEvent: SYNC_KEYID isSync = " + isSync);
                    if (isSync) {
                        receiveModel.syncWallet(map);
                    }
                    receiveView.onSyncAddressResult(isSync);
                } else {
                    receiveView.onShowReTryView();
                }
                break;
            case "NEW_ADDRESS":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // initReceiveAddress runs before addWallet, so the list given to the view here
                    // does not yet hold the new address. The clear and addAll below refill that
                    // same list afterwards.
                    initReceiveAddress();
                    // The pending flag is cleared only on success. After a failure it stays set,
                    // so the next successful history reply requests an address again.
                    mGenerateNewAddress = false;
                    Wallet wallet = receiveModel.addWallet(map);
                    if (CurrencyConfig.isEtherFamily(coinType)) {
                        List<String> coinTypes = walletModel.getCoinTypes();
                        // The loop variable shadows the coinType field, so inside the loop it
                        // names each stored coin type. Every Ether-family type except "3C" has its
                        // token HD wallets deleted and rebuilt.
                        for (String coinType : coinTypes) {
                            if (CurrencyConfig.isEtherFamily(coinType)) {
                                if (!coinType.equals("3C")) {
                                    walletModel.deleteHdWalletsByTokenType(coinType);
                                    walletModel.addHdWalletsByTokenType(coinType);
                                }
                            }
                        }
                    }
                    wallets.clear();
                    wallets.addAll(walletModel.getWalletsByKeyIdDesc(coinType));
                    receiveView.onShowNewAddressResult(wallet);
                } else {
                    receiveView.onShowNewAddressResult(null);
                }
                break;
            case "GET_TX_HISTORY":
                if (RNAttribute.STATUS_SUCCESS.equals(status)) {
                    // History for the current coin is deleted before the new records are added, so
                    // it is replaced rather than appended to.
                    historyModel.deleteTxHistoryByCoinType(coinType);
                    historyModel.addTxHistory(map);
                    // This carries out a request made by generateNewAddress, once history for the
                    // coin has been refreshed.
                    if (mGenerateNewAddress) {
                        canAllowNewAddress();
                    }
                } else {
                    receiveView.onShowReTryView();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Must be set before the address, history and new-address methods, which read this field.
     */
    public void setCoinType(String coinType) {
        this.coinType = coinType;
    }

    /**
     * Only sets the flag. The address is requested when the next successful GET_TX_HISTORY result
     * is handled, so getTxHistory has to follow this call.
     */
    public void generateNewAddress() {
        mGenerateNewAddress = true;
    }
}
