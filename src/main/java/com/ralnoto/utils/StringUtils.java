/*
 * String helpers for hex formatting and locale-dependent number strings. The byte helpers write
 * lower-case hex, with or without a space after each byte. algorismToHEXString writes upper-case,
 * even-length hex fitted to a fixed width by patchHexString. parseDouble falls back to 0.0 when
 * parsing fails. localeFormat and coreFormat change decimal separators depending on whether the
 * default locale writes 0.1 with a comma.
 */
package com.ralnoto.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

public class StringUtils {

    /**
     * {0x0a, (byte) 0xff} gives "0a ff ", with a trailing space after the last byte.
     */
    public static String byte2HexString(byte[] bytes){
         if (bytes == null) {
             return null;
         }

        StringBuilder ret = new StringBuilder();

        for (byte aByte : bytes) {
            ret.append(String.format("%02x ", aByte));
        }
        return ret.toString();
    }


    /**
     * {0x0a, (byte) 0xff} gives "0aff".
     */
    public static String byte2HexStringNotEmpty(byte[] bytes){
        if (bytes == null) {
            return null;
        }

        StringBuilder ret = new StringBuilder();

        for (byte aByte : bytes) {
            ret.append(String.format("%02x", aByte));
        }
        return ret.toString();
    }


    /**
     * 255 with length 4 gives "ff", then "FF", then "00FF"; 4095 is padded to "0fff" for an even
     * length, giving "0FFF".
     */
    public static String algorismToHEXString(int algorism, int maxHexLength)
    {
        String hex = Integer.toHexString(algorism);

        if (hex.length() % 2 == 1)
            hex="0"+hex;

        hex=hex.toUpperCase();
        return patchHexString(hex, maxHexLength);
    }


    /**
     * Pads with leading zeros, then keeps the first maxLength characters, so longer input loses
     * characters on the right: "ABCDEF" with 4 gives "ABCD".
     */
    public static String patchHexString(String hexString, int maxLength)
    {
        String paddedHex="";
        for (int i = 0; i < maxLength - hexString.length(); i++)
            paddedHex += "0";

        paddedHex += hexString;

        return paddedHex.substring(0, maxLength);
    }

    /**
     * The pattern uses the default locale's symbols, and parsing stops at the first character it
     * can't read, so "12abc" gives 12.0. A ParseException gives 0.0; numString must be non-null.
     */
    public static double parseDouble(String numString) {
        String pattern = "#0.#######";
        Number number = null;
        NumberFormat f = new DecimalFormat(pattern);
        try {
            number = f.parse(numString);
        } catch (ParseException pe) {
        }
        if (number == null) {
            return 0.0;
        } else {
            return number.doubleValue();
        }
    }

    public static String localeFormat(String value) {
        // Formatting 0.1 shows the locale's decimal mark; a comma, as in "0,1", means
        // comma-decimal.
        String str = NumberFormat.getInstance(Locale.getDefault()).format(0.1f);
        if (str.contains(",")) {
            // The "@" placeholder lets dots and commas swap places without merging, so "1,234.5"
            // becomes "1.234,5".
            value = value.replace(".", "@");
            value = value.replace(",", ".");
            value = value.replace("@", ",");
        }
        return value;
    }

    public static String coreFormat(String value) {
        //core use English format
        String str = NumberFormat.getInstance(Locale.getDefault()).format(0.1f);
        if (str.contains(",")) {
            // Only commas are turned into dots, so "0,5" becomes "0.5".
            value = value.replace(",", ".");
        }
        return value;
    }
}
