package com.ralnoto.model;

import android.content.Context;

import java.security.SecureRandom;

/**
 * First pairing of a card: makes the password that the card is registered with.
 */
public class FirstPairModel {

    /**
     * Eight digits, the first not 0, so the decimal text that callers send always has eight
     * characters.
     */
    private static final int MIN_PASSWORD = 10_000_000;
    private static final int PASSWORD_RANGE = 90_000_000;

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * The password needs nothing from the context or the database.
     */
    public FirstPairModel(Context context) {
    }

    /**
     * A new random password on each call, from 10000000 to 99999999.
     */
    public int genPairingPassword() {
        return MIN_PASSWORD + RANDOM.nextInt(PASSWORD_RANGE);
    }
}
