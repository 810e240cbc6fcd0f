/*
 * Hosts the React Native screen and relays Bluetooth system broadcasts to native listeners. A
 * module calls setEnableBluetoothListener, which stores that module and a listener and registers
 * bleReceiver for adapter and device broadcasts. The receiver then flips the connection flag on
 * link events, passes adapter-on events to the listener and reports bond outcomes to the module. A
 * RESULT_OK with request code 0 also reaches the listener. onDestroy unregisters the receiver and
 * has the application's shared BleManager disconnect before clearing it, but only once
 * setEnableBluetoothListener has run.
 */
package com.ralnoto;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;

import com.ralnoto.reactNativeViews.SetupDeviceModule;
import com.facebook.react.ReactActivity;

import io.sentry.Sentry;
import io.sentry.android.AndroidSentryClientFactory;

import org.devio.rn.splashscreen.SplashScreen;

public class MainActivity extends ReactActivity {
  public static final String TAG = "MainActivity";
  /**
   * Written by the link broadcasts in bleReceiver and by setIsConnected; isConnected reads it.
   */
  private boolean isConnect = false;
  /**
   * Becomes true on the first setEnableBluetoothListener call; onDestroy does its teardown only
   * when it is set.
   */
  private boolean isRegistered = false;
  EnableBluetoothListener mEnableBluetoothListener;
  SetupDeviceModule mSetupDeviceModule;

  public interface EnableBluetoothListener {
    void onBluetoothEnabled();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    SplashScreen.show(this);
    // Error reporting starts after the React activity is created, using the base context.
    Sentry.init(new AndroidSentryClientFactory(getBaseContext()));
  }

  @Override
  protected void onDestroy() {
    if (isRegistered) {
      if (bleReceiver != null) {
        // If the receiver was never registered, unregisterReceiver throws; the catch absorbs it
        // and the BleManager disconnect and clearing below are skipped.
        try {
          this.unregisterReceiver(bleReceiver);
          // The BleManager is held on MainApplication, so it is disconnected before the shared
          // reference is dropped, leaving no open link without an owner.
          if (((MainApplication) getBaseContext().getApplicationContext()).getBleManager() != null)
            ((MainApplication) getBaseContext().getApplicationContext()).getBleManager().disConnectBle();
          ((MainApplication) getBaseContext().getApplicationContext()).setBleManager(null);
          // Nulling the field makes a repeated onDestroy skip this whole block.
          bleReceiver = null;
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
    super.onDestroy();
  }

  /**
   * Each call registers the receiver again with the same filter and replaces the stored module and
   * listener.
   */
  public void setEnableBluetoothListener(SetupDeviceModule mSetupDeviceModule, EnableBluetoothListener listener) {
    this.mSetupDeviceModule = mSetupDeviceModule;
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
    filter.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
    filter.addAction(BluetoothAdapter.EXTRA_STATE);
    filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
    filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
    // bleReceiver is null only after onDestroy has cleared it.
    if (bleReceiver != null) {
      registerReceiver(bleReceiver, filter);
    }
    isRegistered = true;
    this.mEnableBluetoothListener = listener;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      // Only request code 0 together with RESULT_OK notifies the listener; every result still
      // reaches the superclass below.
      if (requestCode == 0) {
        if (mEnableBluetoothListener != null)
          mEnableBluetoothListener.onBluetoothEnabled();
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  public boolean isConnected() {
    return this.isConnect;
  }

  public void setIsConnected(boolean isConnected) {
    this.isConnect = isConnected;
  }

  @Override
  protected String getMainComponentName() {
    // Must match the component name the JS bundle registers.
    return "RALNOTO";
  }

  public BroadcastReceiver bleReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      BluetoothDevice device;
      // Device link and bond broadcasts carry no adapter state, so they yield -1, which matches
      // neither case; only adapter state changes take these branches.
      final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
      Log.w(TAG, "BLE State: " + state);
      switch (state) {
        case BluetoothAdapter.STATE_OFF:
          Log.w(TAG, "Bluetooth disabled");
          break;
        case BluetoothAdapter.STATE_ON:
          Log.w(TAG, "Bluetooth enabled");
          // The receiver is registered only by setEnableBluetoothListener, which stores this
          // listener in the same call.
          mEnableBluetoothListener.onBluetoothEnabled();
          break;
      }
      final String action = intent.getAction();
      // The flag covers any remote device's link, not one particular device: connecting device A
      // and then disconnecting device B leaves it false.
      if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
        isConnect = false;
      }
      if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
        isConnect = true;
      }
      if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        // A move to BOND_NONE is reported as a failure whatever the previous state was.
        switch (device.getBondState()) {
          case BluetoothDevice.BOND_BONDING:
            Log.w(TAG, "Bonding......");
            break;
          case BluetoothDevice.BOND_BONDED:
            Log.w(TAG, "Bonded...");
            if (mSetupDeviceModule != null)
              mSetupDeviceModule.bonded(device);
            break;
          case BluetoothDevice.BOND_NONE:
            Log.w(TAG, "Bond fail...");
            if (mSetupDeviceModule != null)
              mSetupDeviceModule.bondFail(device);
            break;
        }
      }

    }
  };
}
