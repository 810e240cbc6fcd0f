/*
 * Reads and writes small app settings. Each setting has its own SharedPreferences file, named by a
 * PREF_ constant, with one or two keys inside. Readers return fixed defaults when nothing is
 * stored: "" for strings, true for initial setup, false for the wallet and BCH flags, and 0 for
 * the SE version. Writers use apply(), which updates memory at once and disk later, so a read
 * right after a write sees the new value. The card paired, card recognized and MCU version
 * settings have writers but no readers in this class.
 */
package com.ralnoto.utils;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;

import com.ralnoto.bean.CardInfo;

public class SharedPreferencesUtils {

    /**
     * Each constant's value is the preference file name, so changing a value, including
     * IS_INITIAL_SETUP without its prefix, leaves earlier stored data unread.
     */
    public static final String PREF_USER_DEVICE_NAME = "PREF_USER_DEVICE_NAME";
    public static final String PREF_ACCOUNT_DIGEST = "PREF_ACCOUNT_DIGEST";
    public static final String PREF_CONNECT_DEVICE = "PREF_CONNECT_DEVICE";
    public static final String PREF_IS_INITIAL_SETUP = "IS_INITIAL_SETUP";
    public static final String PREF_EXIST_WALLET = "PREF_EXIST_WALLET";
    public static final String PREF_CARD_PAIRED = "PREF_CARD_PAIRED";
    public static final String PREF_CARD_RECOGNIZED = "PREF_CARD_RECOGNIZED";
    public static final String PREF_SE_VERSION = "PREF_SE_VERSION";
    public static final String PREF_MCU_VERSION = "PREF_MCU_VERSION";
    public static final String PREF_BCH_BALANCE = "PREF_BCH_BALANCE";

    /**
     * Returns "" when nothing is stored; DeviceUtils treats that as no name set.
     */
    public static String readUserDeviceNamePref(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_USER_DEVICE_NAME, Context.MODE_PRIVATE);
        return preference.getString("userDeviceName", "");
    }

    /**
     * Despite the name, this stores a value; it does not bring one back.
     */
    public static void restoreUserDeviceNamePref(Context context, String userDeviceName) {
        SharedPreferences preference = context.getSharedPreferences(PREF_USER_DEVICE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("userDeviceName", userDeviceName);
        editor.apply();
    }

    public static String readAccountDigestPref(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_ACCOUNT_DIGEST, Context.MODE_PRIVATE);
        return preference.getString("accountDigest", "");
    }

    public static void restoreAccountDigestPref(Context context, String digest) {
        SharedPreferences preference = context.getSharedPreferences(PREF_ACCOUNT_DIGEST, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        // Null and "" are both stored as "", so a reader cannot tell them apart.
        if (digest != null && digest.length() > 0) {
            editor.putString("accountDigest", digest);
        } else {
            editor.putString("accountDigest", "");
        }
        editor.apply();
    }

    /**
     * Always returns a new CardInfo, with "" for a name or address never stored.
     */
    public static CardInfo readConnectDevicePref(Context context) {
        CardInfo pairingCard = new CardInfo();
        SharedPreferences preference = context.getSharedPreferences(PREF_CONNECT_DEVICE, Context.MODE_PRIVATE);
        pairingCard.setName(preference.getString("connectDeviceName", ""));
        pairingCard.setAddress(preference.getString("connectDeviceAddress", ""));

        return pairingCard;
    }

    public static void restoreConnectDevicePref(Context context, BluetoothDevice connectDevice) {
        SharedPreferences preference = context.getSharedPreferences(PREF_CONNECT_DEVICE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // A null device clears both stored fields. Otherwise a fixed marker string is removed from
        // the name and the rest is trimmed; a name not yet known is stored as "".
        if (null != connectDevice) {
            editor.putString("connectDeviceName", connectDevice.getName() == null ? "" : connectDevice.getName()
                    .replace("CoolWalletS", "").trim());
            // The address is stored as the device reports it, without changes.
            editor.putString("connectDeviceAddress", connectDevice.getAddress());
        } else {
            editor.putString("connectDeviceName", "");
            editor.putString("connectDeviceAddress", "");
        }
        editor.apply();
    }


    public static Boolean isInitialSetup(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_IS_INITIAL_SETUP, Context.MODE_PRIVATE);
        // Defaults to true, so a fresh install counts as initial setup until
        // setIsInitialSetup(false) runs.
        return preference.getBoolean("isInitialSetup", true);
    }

    public static void setIsInitialSetup(Context context, boolean value) {
        SharedPreferences preference = context.getSharedPreferences(PREF_IS_INITIAL_SETUP, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("isInitialSetup", value);
        editor.apply();
    }

    public static Boolean readExistWalletPref(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_EXIST_WALLET, Context.MODE_PRIVATE);
        return preference.getBoolean("isExistWallet", false);
    }

    public static void restoreExistWalletPref(Context context, boolean existWallet) {
        SharedPreferences preference = context.getSharedPreferences(PREF_EXIST_WALLET, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();

        editor.putBoolean("isExistWallet", existWallet);
        editor.apply();
    }

    public static void restoreCardPairedPref(Context context, boolean cardPaired) {
        SharedPreferences preference = context.getSharedPreferences(PREF_CARD_PAIRED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        // The key is "restoreCardPaired"; any reader must use that exact key.
        editor.putBoolean("restoreCardPaired", cardPaired);
        editor.apply();
    }

    public static void restoreCardRecognizedPref(Context context, boolean cardRecognized) {
        SharedPreferences preference = context.getSharedPreferences(PREF_CARD_RECOGNIZED, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putBoolean("isCardRecognized", cardRecognized);
        editor.apply();
    }

    public static int readSeVersionPref(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_SE_VERSION, Context.MODE_PRIVATE);
        // Returns 0 when no version has been stored.
        return preference.getInt("seVersion", 0);
    }

    public static void restoreSeVersionPref(Context context, int seVersion) {
        SharedPreferences preference = context.getSharedPreferences(PREF_SE_VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putInt("seVersion", seVersion);
        editor.apply();
    }

    public static void restoreMcuVersionPref(Context context, String mcuVersion) {
        SharedPreferences preference = context.getSharedPreferences(PREF_MCU_VERSION, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preference.edit();
        editor.putString("mcuVersion", mcuVersion);
        editor.apply();
    }

    /**
     * Read by WalletModule.updateBalance; the boxed Boolean is never null, because getBoolean
     * returns a primitive with a false default.
     */
    public static Boolean readBchBalancePref(Context context) {
        SharedPreferences preference = context.getSharedPreferences(PREF_BCH_BALANCE, Context.MODE_PRIVATE);
        return preference.getBoolean("isBchBalance", false);
    }
}
