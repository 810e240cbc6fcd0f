package com.ralnoto.view;

public interface ConfirmView {
    void showReTryView();
    void showPressCardDialog();
    /**
     * Receives both a transaction id and an error message for one result.
     */
    void showTxResult(String txId, String errorMsg);
    void showTxSubmit();
    void onTxCancel(String errorMsg);
    void onTimeCancel(String errorMsg);
}
