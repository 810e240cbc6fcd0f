package com.ralnoto;

import com.ralnoto.reactNativeViews.CreateWalletModule;

import org.junit.Test;

/**
 * The README's start command: runs the app in its host, Robolectric, lists the modules that JS can
 * find by name and plays JS for one job, a new mnemonic. Not part of the test run.
 */
public class Start extends AppTest {
    @Test
    public void run() {
        System.out.println("MainActivity up: " + activity.getClass().getName());
        for (String name : StartTest.MODULES) {
            System.out.println("module: " + rn.getNativeModule(name).getName());
        }
        onEvent("GEN_MNEMONIC", data -> {
            System.out.println("JS got GEN_MNEMONIC " + data);
            reply("GEN_MNEMONIC", "success", "abandon ability able about above absent absorb abstract absurd abuse access accident");
        });
        CreateWalletModule wallet = (CreateWalletModule) rn.getNativeModule("CreateWalletModule");
        wallet.initModule();
        wallet.generateMnemonic(12, args -> System.out.println("generateMnemonic answered " + args[0]),
                args -> System.out.println("generateMnemonic failed"));
        idle();
    }
}
