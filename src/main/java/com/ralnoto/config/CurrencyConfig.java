package com.ralnoto.config;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The coin types the app knows, their families and currency codes.
 * <p>
 * A coin type is the hex of the coin's BIP-44 coin type ("00" Bitcoin, "01" Bitcoin's test
 * network, "02" Litecoin, "3C" Ether, "90" Ripple, "91" Bitcoin Cash), "3CC2" for the EOS token
 * held under the "3C" addresses, or "C2:" followed by an ERC-20 token's contract address.
 * <ul>
 * <li>Ether family: "3C", "3CC2" and every "C2:" token. They share the "3C" addresses and key
 * ids and are signed like Ether.</li>
 * <li>BTC family: "00" and "01", the coins signed through the Bitcoin path and whose fee is
 * calculated from their unspent outputs. "02" and "91" have paths of their own, "90" too.</li>
 * </ul>
 */
public class CurrencyConfig {

    private static final String ETHER = "3C";
    private static final String EOS_UNDER_ETHER = "3CC2";
    private static final String TOKEN_PREFIX = "C2:";

    /** Coin type, or "C2:" plus the lower-cased contract, to currency code. */
    private static final Map<String, String> CURRENCY_CODES = new HashMap<>();

    static {
        CURRENCY_CODES.put("00", "BTC");
        CURRENCY_CODES.put("01", "BTC");
        CURRENCY_CODES.put("02", "LTC");
        CURRENCY_CODES.put("91", "BCH");
        CURRENCY_CODES.put(ETHER, "ETH");
        CURRENCY_CODES.put("90", "XRP");
        CURRENCY_CODES.put(EOS_UNDER_ETHER, "EOS");
        token("0x86fa049857e0209aa7d9e616f7eb3b3b78ecfdb0", "EOS");
        token("0xDDe12a12A6f67156e0DA672be05c374e1B0a3e57", "JOY");
        token("0x2956356cd2a2bf3202f771f50d3d14a367b48070", "WETH");
        token("0xdac17f958d2ee523a2206206994597c13d831ec7", "USDT");
        token("0xf7bd275f39802e7d4a9604547b6548150b63e440", "JAYZ");
    }

    private static void token(String contract, String code) {
        CURRENCY_CODES.put(key(TOKEN_PREFIX + contract), code);
    }

    /** Contract addresses are compared without their checksum casing. */
    private static String key(String coinType) {
        return coinType.startsWith(TOKEN_PREFIX) ? coinType.toLowerCase(Locale.ROOT) : coinType;
    }

    public static boolean isEtherFamily(String coinType) {
        return coinType != null
                && (ETHER.equals(coinType) || EOS_UNDER_ETHER.equals(coinType)
                || coinType.startsWith(TOKEN_PREFIX));
    }

    public static boolean isBtcFamily(String coinType) {
        return "00".equals(coinType) || "01".equals(coinType);
    }

    /**
     * The ticker of the coin, for instance "BTC" for "00"; "" for a null or unknown coin type,
     * an unlisted token included.
     */
    public static String getCurrencyCode(String coinType) {
        if (coinType == null) {
            return "";
        }
        String code = CURRENCY_CODES.get(key(coinType));
        return code != null ? code : "";
    }
}
