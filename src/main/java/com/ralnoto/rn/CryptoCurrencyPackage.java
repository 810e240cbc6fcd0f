/*
 * Registers the app's native modules with React Native. When the bridge starts,
 * createNativeModules builds one new instance of each of fifteen modules, all given the same
 * ReactApplicationContext. No custom view managers are added. JavaScript finds each module by the
 * name its getName returns, not by its place in this list.
 */
package com.ralnoto.rn;

import android.util.Log;

import com.ralnoto.reactNativeViews.BleStateModule;
import com.ralnoto.reactNativeViews.CreateWalletModule;
import com.ralnoto.reactNativeViews.GenerateAddressModule;
import com.ralnoto.reactNativeViews.PairingPasswordModule;
import com.ralnoto.reactNativeViews.SettingsModule;
import com.ralnoto.reactNativeViews.SetupDeviceModule;
import com.ralnoto.reactNativeViews.TransactionModule;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CryptoCurrencyPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {

        Log.w("CryptoCurrencyPackage", "createNativeModules()");
        // List order does not matter for lookups, which go by module name. Every module's name
        // must be distinct within one bridge.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new InitRnModule(reactContext));
        modules.add(new ReceiveModule(reactContext));
        modules.add(new PaymentModule(reactContext));
        modules.add(new WalletModule(reactContext));
        modules.add(new SettingModule(reactContext));
        modules.add(new BleModule(reactContext));
        modules.add(new HistoryModule(reactContext));
        modules.add(new FirmwareUpdateModule(reactContext));
        modules.add(new SetupDeviceModule(reactContext));
        modules.add(new CreateWalletModule(reactContext));
        modules.add(new PairingPasswordModule(reactContext));
        modules.add(new SettingsModule(reactContext));
        modules.add(new GenerateAddressModule(reactContext));
        modules.add(new TransactionModule(reactContext));
        modules.add(new BleStateModule(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package adds no native UI components, so an empty list is returned.
        return Collections.emptyList();
    }
}
