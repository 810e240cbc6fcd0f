package com.ralnoto.model;

import android.content.Context;

import com.ralnoto.MainApplication;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.entity.TxHistory;
import com.ralnoto.entity.TxHistoryDao;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedList;
import java.util.List;

/**
 * Stores the transaction history that GET_TX_HISTORY answers with: one TxHistory row per
 * transaction, holding its coin type and address. ReceiveModel reads the addresses to tell used
 * addresses from new ones.
 */
public class HistoryModel {

    private TxHistoryDao txHistoryDao;

    public HistoryModel(Context context) {
        // The application context must be a MainApplication, or this cast throws
        // ClassCastException.
        DaoSession daoSession = ((MainApplication) context.getApplicationContext()).getDaoSession();
        txHistoryDao = daoSession.getTxHistoryDao();
    }

    public void deleteTxHistoryByCoinType(String coinType) {
        List<TxHistory> txHistories = txHistoryDao.queryBuilder()
                .where(TxHistoryDao.Properties.CoinType.eq(coinType))
                .list();
        if (!txHistories.isEmpty()) {
            txHistoryDao.deleteInTx(txHistories);
        }
    }

    /**
     * Expects the answer's "data" array of transactions, each a map with "coinType" and
     * "address": {event, status, data: [{coinType, address}, ...]}. Rows are added to what is
     * stored, in one transaction; a missing or empty array writes nothing.
     */
    public void addTxHistory(ReadableMap readableMap) {
        ReadableArray transactions = readableMap.hasKey("data") ? readableMap.getArray("data") : null;
        if (transactions == null) {
            return;
        }
        List<TxHistory> txHistories = new LinkedList<>();
        for (int i = 0; i < transactions.size(); i++) {
            ReadableMap transaction = transactions.getMap(i);
            TxHistory txHistory = new TxHistory();
            txHistory.setCoinType(transaction.getString("coinType"));
            txHistory.setAddress(transaction.getString("address"));
            txHistories.add(txHistory);
        }
        if (!txHistories.isEmpty()) {
            txHistoryDao.insertInTx(txHistories);
        }
    }
}
