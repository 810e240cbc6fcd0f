package com.ralnoto.view;

import com.ralnoto.bean.Utxos;
import com.ralnoto.entity.Wallet;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;

/**
 * Amounts, balances and error texts below are passed as strings, not numbers.
 */
public interface SendView extends ChangeCardView {

    @Override
    void onShowReTryView();

    void onShowFromAddress(List<Wallet> fromAddresses);

    void onShowChangeAddress(List<Wallet> changeAddresses);

    void onGetUxto(List<Utxos> utxos);

    /**
     * Transfer info arrives as a React Native ReadableMap, tying this view to the React bridge.
     */
    void onGetTransferInfo(String currency, ReadableMap transferInfo);
    void onGetPrepSignDataResult(String hex);

    void onGetTransferInfoFail(String currency);

    void onGetFeeValue(String balance);
    void onCalcFeeValue(String feeValue);

    void onShowFromAddressByMaxBalance(String balance, String currency);

    void onClickMax(boolean isNeed);
    /**
     * The fee bar's lower and upper bounds, lower first.
     */
    void onFeeBarRange(double min, double max);

    void onIsShowFeeError(String feeError);
    void onIsShowAmountError(String currency, String amountError);
    void onIsShowToAddressError(String toAddressError);
    void onIsShowTotalCurrencyError(String totalCurrencyError);

    void onDoCalculatingFee(String currency, boolean isMax);

    void onShowInSuffcientDialog(String inSufficientError);

    void onCalcCurrencyTotal(String totalCurrency);
    void onCalcExchangeRateTotal(String totalExchangeRate);

    void onShowFromAddressCurrency(String fromAddressCurrency);

    void onShowFromAddressExchangeRate(String fromAddressExchangeRate);
}
