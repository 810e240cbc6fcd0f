package com.ralnoto.view;

public interface ConfirmView {
    void showReTryView();
    void showPressCardDialog();
    /**
     * Receives the result status and its data, passed as a string.
     */
    void showTxResult(String status, String data);
    void showTxSubmit();
    void onTxCancel(String errorMsg);
    void onTimeCancel(String errorMsg);
}
