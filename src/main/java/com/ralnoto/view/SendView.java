/*
 * Callbacks for a sending screen, built on card switching: source and change addresses, unspent
 * outputs, transfer info and signing data, fee and amount values, validation errors and currency
 * totals. Fees, balances and totals arrive as strings, while the fee bar range uses doubles.
 */
package com.ralnoto.view;

import com.ralnoto.bean.Utxos;
import com.ralnoto.entity.Wallet;
import com.facebook.react.bridge.ReadableMap;

import java.util.List;

public interface SendView extends ChangeCardView {

    @Override
    void onShowReTryView();

    void onShowFromAddress(List<Wallet> fromAddresses);

    void onShowChangeAddress(List<Wallet> changeAddresses);

    void onGetUxto(List<Utxos> utxos);

    /**
     * The transfer details arrive as a React Native bridge ReadableMap, alongside the address
     * string.
     */
    void onGetTransferInfo(String address, ReadableMap transferInfo);
    void onGetPrepSignDataResult(String hex);

    void onGetTransferInfoFail(String currency);

    void onGetFeeValue(String feeValue);
    void onCalcFeeValue(String feeValue);

    /**
     * The balance and the coin type both arrive as strings.
     */
    void onShowFromAddressByMaxBalance(String balance, String coinType);

    void onClickMax(boolean isNeed);
    /**
     * The fee bar's range and its minimum fee, range first.
     */
    void onFeeBarRange(double feeRange, double minFee);

    void onIsShowFeeError(String feeError);
    void onIsShowAmountError(String currency, String amountError);
    void onIsShowToAddressError(String toAddressError);
    void onIsShowTotalCurrencyError(String totalCurrencyError);

    /**
     * Passes the amount string and a flag for whether it is the maximum amount.
     */
    void onDoCalculatingFee(String amount, boolean isMax);

    void onShowInSuffcientDialog(String inSufficientError);

    void onCalcCurrencyTotal(String totalCurrency);
    void onCalcExchangeRateTotal(String totalExchangeRate);

    void onShowFromAddressCurrency(String fromAddressCurrency);

    void onShowFromAddressExchangeRate(String fromAddressExchangeRate);
}
