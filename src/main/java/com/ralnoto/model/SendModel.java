/*
 * Reads wallet and exchange-rate rows from the greenDAO session for the send flow, turns
 * user-entered amount and fee strings into display strings, and packs per-coin signing requests.
 * Query methods take the first matching row and fall back to an empty string or zero when none
 * exists, so callers can format without null checks. The calc methods parse with
 * StringUtils.parseDouble and format with DecimalFormat. The getPrepSignData methods normalise
 * amount and fee through StringUtils.coreFormat before copying every argument into a new
 * PrepSignData.
 */
package com.ralnoto.model;

import android.content.Context;
import android.text.TextUtils;

import com.ralnoto.MainApplication;
import com.ralnoto.bean.PrepSignData;
import com.ralnoto.config.CurrencyConfig;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.entity.ExchangeRate;
import com.ralnoto.entity.ExchangeRateDao;
import com.ralnoto.entity.Wallet;
import com.ralnoto.entity.WalletDao;
import com.ralnoto.utils.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Map;

public class SendModel {

    /**
     * Both DAOs come from the application-wide DaoSession, so other models using that session see
     * the same tables.
     */
    private WalletDao walletDao;
    private ExchangeRateDao exchangeRateDao;
    private Context context;

    /**
     * The application context must be a MainApplication, otherwise the cast throws
     * ClassCastException.
     */
    public SendModel(Context context) {
        this.context = context;
        DaoSession daoSession = ((MainApplication) context.getApplicationContext()).getDaoSession();
        walletDao = daoSession.getWalletDao();
        exchangeRateDao = daoSession.getExchangeRateDao();
    }

    /**
     * Returns every wallet of the coin type, sorted by key index ascending; an unknown coin type
     * gives an empty list.
     */
    public List<Wallet> getWallets(String coinType) {
        return walletDao.queryBuilder()
                .where(WalletDao.Properties.CoinType.eq(coinType))
                .orderAsc(WalletDao.Properties.KeyIndex)
                .list();
    }

    /**
     * Currency is compared as text, so only rows whose stored value is exactly "0" are left out.
     */
    public List<Wallet> getWalletsByMoney(String coinType) {
        return walletDao.queryBuilder()
                .where(WalletDao.Properties.CoinType.eq(coinType))
                .where(WalletDao.Properties.Currency.notEq("0"))
                .orderAsc(WalletDao.Properties.KeyIndex)
                .list();
    }

    /**
     * Only the first row matching both coin type and address is used; no match yields "" rather
     * than null.
     */
    public String getFromAddressCurrency(String coinType, String fromAddress) {
        List<Wallet> list = walletDao
                .queryBuilder()
                .where(WalletDao.Properties.CoinType.eq(coinType))
                .where(WalletDao.Properties.Address.eq(fromAddress))
                .list();
        Wallet wallet = null;
        if (list != null && !list.isEmpty()) {
            wallet = list.get(0);
        }
        // The pattern keeps up to seven fraction digits, drops trailing zeros and uses the default
        // locale's separators, so a stored "1.250000000" comes out as 1.25.
        return wallet != null ? new DecimalFormat("#####.#######").format(
                StringUtils.parseDouble(wallet.getCurrency())) : "";
    }

    /**
     * Converts an amount into a rate-based value using the coin's stored rate.
     */
    public String getFromAddressExchangeRate(String coinType, String amount) {
        List<ExchangeRate> list = exchangeRateDao
                .queryBuilder()
                .where(ExchangeRateDao.Properties.CoinType.eq(coinType))
                .list();
        // With no rate row the rate stays 0.0, so a non-empty amount formats as 0.
        double rate = 0.0;
        if (list != null && !list.isEmpty()) {
            rate = list.get(0).getRates();
        }
        // Rounds to at most two fraction digits: amount "2" with rate 3.456 gives 6.912, shown as
        // 6.91. An empty or null amount returns "".
        return !TextUtils.isEmpty(amount) ? new DecimalFormat("#.##").format(StringUtils.parseDouble(amount) * rate) : "";
    }

    /**
     * Scales a raw fee down by 1e7, so "100" gives 1.0E-5, which formats to seven fraction digits
     * as 0.00001.
     */
    public String calcFeeValue(String value) {
        double feeValue = StringUtils.parseDouble(value) / 1e7;
        // new BigDecimal(double) keeps the exact binary value; the seven-digit pattern rounds it
        // back to a short string.
        return new DecimalFormat("#####.#######").format(new BigDecimal(feeValue));
    }

    /**
     * Builds the total of price plus fee, except that the fee is left out for coins where
     * isEtherFamily is true but the type is not "ETH".
     */
    public String calcCurrencyTotal(String price, String fee, String coinType) {
        // Price is normalised by localeFormat before the emptiness check, so the check sees the
        // normalised text.
        price = StringUtils.localeFormat(price);
        String formatResult = "";
        try {
            double total = !TextUtils.isEmpty(price) ? StringUtils.parseDouble(price) : 0.0;
            total += !TextUtils.isEmpty(fee) ? StringUtils.parseDouble(fee) : 0.0;
            // For price "1.5" and fee "0.01", "BTC" or "ETH" gives 1.51, but any other
            // ether-family type gives 1.5. coinType must be non-null whenever isEtherFamily
            // returns true.
            if (CurrencyConfig.isEtherFamily(coinType) && !coinType.equals("ETH")) {
                total = !TextUtils.isEmpty(price) ? StringUtils.parseDouble(price) : 0.0;
            }
            formatResult = new DecimalFormat("#####.#######").format(new BigDecimal(total));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formatResult;
    }

    /**
     * Uses the same two-decimal rounding as getFromAddressExchangeRate, but with a rate the caller
     * supplies; an empty amount counts as 0 and gives "0".
     */
    public String calcExchangeRateTotal(String amount, double exchangeRate) {
        double amountValue = !TextUtils.isEmpty(amount) ? StringUtils.parseDouble(amount) : 0.0;
        return new DecimalFormat("#.##").format(amountValue * exchangeRate);
    }

    /**
     * Gives the upper fee bound in the scaled unit that calcFeeValue divides out. For "0.0001",
     * 1000 times 10 gives 10000. The cast truncates, and values beyond int range clamp to
     * Integer.MAX_VALUE.
     */
    public int getMaxFee(String txFee) {
        return (int) (StringUtils.parseDouble(txFee) * 1e7 * 10);
    }

    /**
     * The lower bound is a third of the scaled fee and is not rounded, so "0.0001" gives about
     * 333.33.
     */
    public double getMinFee(String txFee) {
        return StringUtils.parseDouble(txFee) * 1e7 / 3;
    }

    /**
     * Only updates an existing rate row; when the coin type has none, nothing is inserted.
     */
    public void updateExchangeRate(String coinType, double exchangeRate) {
        List<ExchangeRate> list = exchangeRateDao
                .queryBuilder()
                .where(ExchangeRateDao.Properties.CoinType.eq(coinType))
                .list();
        if (list != null && !list.isEmpty()) {
            ExchangeRate rate = list.get(0);
            rate.setRates(exchangeRate);
            exchangeRateDao.update(rate);
        }
    }

    /**
     * Returns 0.0 when no row exists, which callers cannot tell apart from a stored zero rate.
     */
    public double getExchangeRate(String coinType) {
        List<ExchangeRate> list = exchangeRateDao
                .queryBuilder()
                .where(ExchangeRateDao.Properties.CoinType.eq(coinType))
                .list();
        double exchangeRate = 0.0;
        if (list != null && !list.isEmpty()) {
            exchangeRate = list.get(0).getRates();
        }
        return exchangeRate;
    }

    /**
     * The BTC, LTC and BCH requests carry a change address; the ETH and XRP variants never set
     * one.
     */
    public PrepSignData getPrepSignDataByBtc(String readType, Map<String, String> fromAddresses, String toAddress, String changeAddress,
                                             String amount, String txFee) {
        // Amount and fee are normalised with coreFormat before they are stored, while the
        // fromAddresses map is stored as given.
        amount = StringUtils.coreFormat(amount);
        txFee = StringUtils.coreFormat(txFee);

        PrepSignData prepSignData = new PrepSignData();
        prepSignData.setReadType(readType);
        prepSignData.setFromAddress(fromAddresses);
        prepSignData.setToAddress(toAddress);
        prepSignData.setChangeAddress(changeAddress);
        prepSignData.setAmount(amount);
        prepSignData.setTxFee(txFee);

        return prepSignData;
    }

    public PrepSignData getPrepSignDataByEth(String readType, Map<String, String> fromAddresses, String toAddress, String amount, String txFee) {
        amount = StringUtils.coreFormat(amount);
        txFee = StringUtils.coreFormat(txFee);

        PrepSignData prepSignData = new PrepSignData();
        prepSignData.setReadType(readType);
        prepSignData.setFromAddress(fromAddresses);
        prepSignData.setToAddress(toAddress);
        prepSignData.setAmount(amount);
        prepSignData.setTxFee(txFee);

        return prepSignData;
    }

    public PrepSignData getPrepSignDataByLtc(String readType, Map<String, String> fromAddresses, String toAddress, String changeAddress,
                                             String amount, String txFee) {
        amount = StringUtils.coreFormat(amount);
        txFee = StringUtils.coreFormat(txFee);

        PrepSignData prepSignData = new PrepSignData();
        prepSignData.setReadType(readType);
        prepSignData.setFromAddress(fromAddresses);
        prepSignData.setToAddress(toAddress);
        prepSignData.setChangeAddress(changeAddress);
        prepSignData.setAmount(amount);
        prepSignData.setTxFee(txFee);

        return prepSignData;
    }

    /**
     * Same as the ETH variant, plus a destination tag.
     */
    public PrepSignData getPrepSignDataByXrp(String readType, Map<String, String> fromAddresses, String toAddress, String amount, String txFee, String destinationTag) {
        amount = StringUtils.coreFormat(amount);
        txFee = StringUtils.coreFormat(txFee);

        PrepSignData prepSignData = new PrepSignData();
        prepSignData.setReadType(readType);
        prepSignData.setFromAddress(fromAddresses);
        prepSignData.setToAddress(toAddress);
        prepSignData.setAmount(amount);
        prepSignData.setTxFee(txFee);
        // Integer.parseInt throws NumberFormatException for a null, empty or non-numeric tag, and
        // nothing here catches it.
        prepSignData.setDestinationTag(Integer.parseInt(destinationTag));

        return prepSignData;
    }

    public PrepSignData getPrepSignDataByBch(String readType, Map<String, String> fromAddresses, String toAddress, String changeAddress, String amount, String txFee) {
        amount = StringUtils.coreFormat(amount);
        txFee = StringUtils.coreFormat(txFee);

        PrepSignData prepSignData = new PrepSignData();
        prepSignData.setReadType(readType);
        prepSignData.setFromAddress(fromAddresses);
        prepSignData.setToAddress(toAddress);
        prepSignData.setChangeAddress(changeAddress);
        prepSignData.setAmount(amount);
        prepSignData.setTxFee(txFee);

        return prepSignData;
    }

    /**
     * Converts a count into a fee step by dividing by 100, so 250 gives 2.5.
     */
    public double getFeeRange(int count) {
        return count / 100.0;
    }

}
