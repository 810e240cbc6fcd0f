/*
 * Checks the rules the send job rests on, without running a send. CurrencyConfig puts "00" and
 * "01" in the btc family, and "3C", "3CC2" and "C2:" tokens in the ether family. PaymentModule
 * shortens ether key ids in the requests it emits, depending on the transaction's coin type.
 * SendModel turns balances, exchange rates and fee strings into display strings and a fee range.
 */
package com.ralnoto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralnoto.bean.PrepSignData;
import com.ralnoto.bean.Transaction;
import com.ralnoto.config.CurrencyConfig;
import com.ralnoto.model.SendModel;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.PaymentModule;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** The rules that the send job rests on: coin families, key id shortening, SendModel's formatting and fee range. */
public class SendRulesTest extends AppTest {

    @Test
    public void familiesDecideTheSigningPath() {
        for (String type : new String[] {"00", "01"}) {
            assertTrue(type, CurrencyConfig.isBtcFamily(type));
            assertFalse(type, CurrencyConfig.isEtherFamily(type));
        }
        for (String type : new String[] {"3C", "3CC2", SendTest.USDT, "C2:0xDDe12a12A6f67156e0DA672be05c374e1B0a3e57"}) {
            assertTrue(type, CurrencyConfig.isEtherFamily(type));
            assertFalse(type, CurrencyConfig.isBtcFamily(type));
        }
        // null and the other listed types belong to neither family, and no exception is expected.
        for (String type : new String[] {"02", "91", "90", null}) {
            assertFalse(type, CurrencyConfig.isEtherFamily(type) || CurrencyConfig.isBtcFamily(type));
        }
        assertEquals("ETH", CurrencyConfig.getCurrencyCode("3C"));
        // An upper-case contract address gives "USDT" while SendTest.USDT is lower-case; an
        // unknown contract gives "".
        assertEquals("USDT", CurrencyConfig.getCurrencyCode("C2:0xDAC17F958D2EE523A2206206994597C13D831EC7"));
        assertEquals("", CurrencyConfig.getCurrencyCode("C2:0x01"));
    }

    @Test
    public void longEtherKeyIdsAreShortenedTo3CAndTheirLast8() {
        PaymentModule payment = module(PaymentModule.class);
        // "AABBCCDDEEFF" becomes "3C" plus its last eight characters, "3CCCDDEEFF"; "3C00000001"
        // is already that length and stays as it is.
        for (String keyId : new String[] {"AABBCCDDEEFF", "3C00000001"}) {
            PrepSignData data = new PrepSignData();
            // The sender " 0xAB " is expected back trimmed and lower-cased as "0xab".
            data.setFromAddress(Collections.singletonMap(" 0xAB ", keyId));
            data.setToAddress("0xCD");
            payment.prepSignDataByEth(data);
        }
        Map<String, String> keyIds = new LinkedHashMap<>();
        keyIds.put("a", SendTest.USDT + "00000007");
        keyIds.put("b", "3C00000001");
        // The same key ids are shortened for the token transaction ("3C00000007") but passed
        // through unchanged for coin "00".
        for (String type : new String[] {SendTest.USDT, "00"}) {
            Transaction transaction = new Transaction();
            transaction.setCoinType(type);
            transaction.setKeyId(keyIds);
            payment.doTransaction(transaction);
        }
        idle();
        assertEquals("3CCCDDEEFF", asMap(asMap(emitted("PREPARE_SIGN_DATA").get(0)).get("data")).get("keyId"));
        assertEquals("0xab", asMap(asMap(emitted("PREPARE_SIGN_DATA").get(0)).get("data")).get("fromAddress"));
        assertEquals("3C00000001", asMap(asMap(emitted("PREPARE_SIGN_DATA").get(1)).get("data")).get("keyId"));
        assertEquals(list("3C00000007", "3C00000001"), asMap(asMap(emitted("DO_TRANSACTION").get(0)).get("data")).get("inputsInfo"));
        assertEquals(list(SendTest.USDT + "00000007", "3C00000001"), asMap(asMap(emitted("DO_TRANSACTION").get(1)).get("data")).get("inputsInfo"));
    }

    @Test
    public void sendModelFormatsBalancesFiatAndFees() {
        SendTest.store(list(SendTest.coin("00", "b0")), list(SendTest.balances("00", "b0", "1.23456789")));
        new WalletModel(activity).handleExchangeRate(Collections.singletonMap("00", 3.456));
        SendModel model = new SendModel(activity);
        // 1.23456789 is shown to seven decimals, the last digit rounded up; an address with no
        // stored balance gives "".
        assertEquals("1.2345679", model.getFromAddressCurrency("00", "b0"));
        assertEquals("", model.getFromAddressCurrency("00", "b9"));
        // 2 at the stored rate 3.456 is 6.912, shown as "6.91"; a coin without a rate gives "0",
        // and an empty amount gives "".
        assertEquals("6.91", model.getFromAddressExchangeRate("00", "2"));
        assertEquals("0", model.getFromAddressExchangeRate("02", "2"));
        assertEquals("", model.getFromAddressExchangeRate("00", ""));
        assertEquals("0", model.calcExchangeRateTotal("", 3.456));
        // The fee value is the integer divided by 10^7: 12345 gives 0.0012345.
        assertEquals("0.0012345", model.calcFeeValue("12345"));
        assertEquals("12.3456789", model.calcFeeValue("123456789"));
        // A btc-family total adds the fee to the amount, while a token total is the amount alone.
        assertEquals("0.2001", model.calcCurrencyTotal("0.2", "0.0001", "00"));
        assertEquals("0.2", model.calcCurrencyTotal("0.2", "0.0001", SendTest.USDT));
        // The max fee scales by 10^8 (0.0001 gives 10000); the min fee is a thirtieth of that
        // scaled value (0.00003 gives 3000, then 100).
        assertEquals(10000, model.getMaxFee("0.0001"));
        assertEquals(100.0, model.getMinFee("0.00003"), 1e-9);
        // The range divides by 100, so 250 gives 2.5 and the max fee of 10000 gives 100.
        assertEquals(2.5, model.getFeeRange(250), 0);
        assertEquals(100.0, model.getFeeRange(model.getMaxFee("0.0001")), 0);
    }
}
