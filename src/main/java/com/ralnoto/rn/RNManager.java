/*
 * Builds and holds the React Native instance that loads the bundled JavaScript and registers the
 * app's packages, CryptoCurrencyPackage among them. The instance lives in a static field, so every
 * RNManager object shares it, and setReactInstanceManager can replace it.
 */
package com.ralnoto.rn;

import android.app.Application;

import com.bitgo.randombytes.RandomBytesPackage;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.common.LifecycleState;
import com.facebook.react.shell.MainReactPackage;

public class RNManager {

    private static ReactInstanceManager reactInstanceManager;

    private Application application;

    /**
     * The app sets its running instance at each start, so RNManager reaches that instance's modules.
     */
    public static void setReactInstanceManager(ReactInstanceManager manager) {
        reactInstanceManager = manager;
    }

    public void initRnManager() {

        // Developer support is off, so the bundle is read from the "index.android.bundle" asset.
        // The instance starts in the RESUMED state.
        reactInstanceManager = ReactInstanceManager.builder()
                .setApplication(application)
                .setBundleAssetName("index.android.bundle")
                .addPackage(new MainReactPackage())
                .addPackage(new CryptoCurrencyPackage())
                .addPackage(new RandomBytesPackage())
                .setUseDeveloperSupport(false)
                .setInitialLifecycleState(LifecycleState.RESUMED)
                .build();
    }

    public ReactInstanceManager getReactInstanceManager() {

        // The instance is built lazily on first request; later calls return that same instance
        // until it is replaced.
        if (reactInstanceManager == null) {
            initRnManager();
        }

        return reactInstanceManager;
    }
}
