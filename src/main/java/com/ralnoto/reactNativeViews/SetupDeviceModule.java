/*
 * Bridges React Native to a Bluetooth wallet card during pairing, connection, reset and firmware
 * checks. JavaScript calls initBLEModule first, because every other method uses the bleManager and
 * mSearchDevicePresenter it sets up. It then calls startScan, connectDevice or setupDevice, and
 * resetDevice. The presenter reports progress through the SearchDeviceView methods implemented
 * here, which resolve stored JavaScript callbacks and emit device events. Connection state is
 * written to MainActivity through setIsConnected and read back with isConnected, while the
 * BleManager is kept on MainApplication so that it outlives this module until destroy clears it.
 */
package com.ralnoto.reactNativeViews;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import com.ralnoto.MainActivity;
import com.ralnoto.MainApplication;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.CardInfo;
import com.ralnoto.ble.BleManager;
import com.ralnoto.model.WalletModel;
import com.ralnoto.presenter.SearchDevicePresenter;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.SearchDeviceView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.UiThreadUtil;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import it.innove.BundleJSONConverter;

import java.util.List;
import java.util.Objects;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class SetupDeviceModule extends ReactContextBaseJavaModule implements SearchDeviceView {


    /**
     * Payloads of the "onBleConnectionStateUpdated" event sent to JavaScript.
     */
    private static final String CONNECTED = "CONNECTED";
    private static final String DISCONNECTED = "DISCONNECTED";

    private CardInfo cardInfo;
    private BleManager bleManager;
    /**
     * Replaced on every initBLEModule call and registered on the default EventBus there; destroy
     * unregisters it.
     */
    private SearchDevicePresenter mSearchDevicePresenter;
    private ReactContext context;

    DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter;

    private WalletModel walletModel;
    /**
     * Lets the Bluetooth-enabled listener resolve the init success callback at most once per
     * initBLEModule call.
     */
    boolean isInitBleModuleSuccessCalled;
    private Callback mResetDeviceSuccessCallback;
    private Callback mPressButtonOnWalletCallback;
    BluetoothDevice mDevice;
    /**
     * Sends onBleServicesDiscovered down the reset path (doResetPair) instead of the
     * connect-success path; onShowResetResult clears it.
     */
    boolean isResetClick;
    private boolean isSearchDevice = true;
    /**
     * Held from connectDevice until the link is usable, then set to null after it is invoked,
     * because a React Native callback may be invoked only once.
     */
    private Callback mConnectDeviceSuccessCallback;
    /**
     * Set from JavaScript; while true, onCheckNeedSeUpdateResult treats a needed update as not
     * needed and emits no firmware event.
     */
    boolean isUpdateUsingSettingsPage;

    private Callback mConnectDeviceErrorCallback;
    /**
     * True once services are discovered and false after any other connection state; resetDevice
     * uses it to choose between resetting at once and connecting first.
     */
    boolean isConnect;
    /**
     * Set by setupDevice; after connecting it triggers the applet check, and in destroy it can
     * keep the shared BleManager alive.
     */
    private boolean isInitialSetup = false;
    /**
     * Cleared when the first-pair view is shown, so the firmware-skip paths stop also requesting
     * card info once registration has begun.
     */
    private boolean callGetCardInfoOnUpdateSkip = true;

    private String coinType;

    public SetupDeviceModule(ReactApplicationContext context){
        super(context);
        this.context = context;
    }

    @Override
    public String getName() {
        return "SetupDeviceModule";
    }

    @ReactMethod
    public void initBLEModule(Callback success, Callback failure) {
        walletModel = new WalletModel(context);
        // Each call's success callback may be reported once, so the flag starts clear.
        isInitBleModuleSuccessCalled = false;

        // When an activity exists, a listener resolves success once Bluetooth is switched on; this
        // covers the openBluetooth branch below, which does not invoke success itself.
        if(context.getCurrentActivity() != null) {
            ((MainActivity) context.getCurrentActivity()).setEnableBluetoothListener(this, new MainActivity.EnableBluetoothListener() {
                @Override
                public void onBluetoothEnabled() {
                    if (success != null && !isInitBleModuleSuccessCalled) {
                        success.invoke("");
                        isInitBleModuleSuccessCalled = true;
                    }
                }
            });
        }


        mSearchDevicePresenter = new SearchDevicePresenter(this, context,coinType);
        mSearchDevicePresenter.setIsSelectCardInitMode(true);

        // The manager is shared through MainApplication, so later calls reuse one instance; it is
        // created and stored when absent, for example after destroy set it to null.
        bleManager = ((MainApplication) context.getApplicationContext()).getBleManager();

        if (bleManager == null) {

            bleManager = new BleManager(context);
            ((MainApplication) context.getApplicationContext()).setBleManager(bleManager);

        }


        // If Bluetooth is already on, success fires now; otherwise openBluetooth asks to enable
        // it, and failure fires only when that request returns false.
        if (bleManager.isOpen()) {

            success.invoke("");

        } else {
            if (!bleManager.openBluetooth()) {
                failure.invoke();

            }

        }

        // Lets the presenter receive BLE events posted on the default bus.
        EventBus.getDefault().register(mSearchDevicePresenter);

    }

    @ReactMethod
    public void destroy() {

        // DISCONNECTED is emitted first, whatever the actual link state is.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onBleConnectionStateUpdated", DISCONNECTED);


        // The in-memory flag stands only if the stored preference agrees: for example, setupDevice
        // set it true but the preference reads false, so the manager is disconnected and cleared.
        // A false flag skips the read.
        if(isInitialSetup)
            isInitialSetup = SharedPreferencesUtils.isInitialSetup(context);
        if (!isInitialSetup) {
            if (((MainApplication) context.getApplicationContext()).getBleManager() != null)
                ((MainApplication) context.getApplicationContext()).getBleManager().disConnectBle();
            ((MainApplication) context.getApplicationContext()).setBleManager(null);

        }
        // Reset so the next destroy defaults to tearing down the link.
        isInitialSetup = false;
        if (mSearchDevicePresenter != null)
            EventBus.getDefault().unregister(mSearchDevicePresenter);
    }

    @ReactMethod
    public void startScan(Callback success, Callback failure) {
        // A scan starts only when Bluetooth is on; when it is off, this branch invokes neither
        // callback.
        if(bleManager.isOpen()){
            mSearchDevicePresenter.initSearchDevice();
            mSearchDevicePresenter.requestOpenBluetooth();
            if (!mSearchDevicePresenter.scanDevice()) {
                failure.invoke();

            } else {
                success.invoke();
            }
        }

        // Whatever the scan did, a link already held by MainActivity is reported as CONNECTED plus
        // an onDeviceFound event with its address and name; any exception from the cast or bridge
        // is printed and swallowed.
        try {
            if (context.getCurrentActivity() != null) {
                if (((MainActivity) context.getCurrentActivity()).isConnected()) {
                    BluetoothDevice bluetoothDevice = bleManager.getConnectedBluetoothDevice();
                    context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onBleConnectionStateUpdated", CONNECTED);
                    if (bluetoothDevice != null) {
                        JSONObject jsonObject = null;
                        try {
                            jsonObject = new JSONObject();
                            jsonObject.put("address", bluetoothDevice.getAddress());
                            jsonObject.put("name", bluetoothDevice.getName());
                            BundleJSONConverter bjc = new BundleJSONConverter();
                            // Converted JSON to Bundle to WritableMap, the same shape that
                            // handleBleScanEvent emits.
                            WritableMap deviceMap = Arguments.fromBundle(bjc.convertToBundle(jsonObject));
                            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onDeviceFound", deviceMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }
        }catch (Exception e) {
            e.printStackTrace();
        }
    }
    @ReactMethod
    public void isUpdateUsingSettingsPage() {
        isUpdateUsingSettingsPage = true;
    }
    @ReactMethod
    public void setupDevice(String address,Callback success, Callback failure) {

        // Marks initial setup so that a completed connection runs the applet check and destroy may
        // keep the link.
        isInitialSetup = true;
        connectDevice(address, success, failure);

    }
    @ReactMethod
    public void connectDevice(final String address, Callback success, Callback failure) {

        // Stored before branching because success may be resolved later, in
        // onBleServicesDiscovered, rather than here.
        mConnectDeviceSuccessCallback=success;
        mConnectDeviceErrorCallback=failure;
        bleManager.stopScanBle();
        // Cleared so that the coming service discovery counts as a connect, not a reset.
        isResetClick = false;

        // requireNonNull throws a NullPointerException when no activity is current.
        if (((MainActivity) Objects.requireNonNull(context.getCurrentActivity())).isConnected()) {

            if (mConnectDeviceSuccessCallback != null) {
                mConnectDeviceSuccessCallback.invoke();
                mConnectDeviceSuccessCallback=null;
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onBleConnectionStateUpdated", CONNECTED);

            }
            if(isInitialSetup) {
                mSearchDevicePresenter.doCheckAppletExist();
            }
        } else {
            // The device is remembered in mDevice; an unbonded device is bonded first and
            // connected from bonded(), and a bonded one is connected directly.
            mDevice = bleManager.getBluetoothDevice(address);
            // For a name such as "Card-CWS01", the step below keeps "CWS01", from the first marker
            // to the end.
            String deviceName = mDevice.getName();
            // A name not yet known, or without the marker, is kept as it is.
            if (deviceName != null && deviceName.contains("CWS"))
                deviceName = deviceName.substring(deviceName.indexOf("CWS"), deviceName.length());
            if (!mSearchDevicePresenter.isBondDevice(mDevice))
                mSearchDevicePresenter.doBondDevice(mDevice);
            else
                mSearchDevicePresenter.doConnect(mDevice);

        }
    }

    @ReactMethod
    public void skipFirmwareUpdate() {
        // Acts on the mDevice left by the last connectDevice or resetDevice call, then proceeds as
        // the no-update branch of onCheckNeedSeUpdateResult does.
        mSearchDevicePresenter.notNeedFirmwareUpdate();
        if (!mSearchDevicePresenter.isBondDevice(mDevice))
            mSearchDevicePresenter.doBondDevice(mDevice);
        else
            mSearchDevicePresenter.doConnect(mDevice);
        if(callGetCardInfoOnUpdateSkip)
            mSearchDevicePresenter.doGetCardInfo();
    }

    @ReactMethod
    private void getCardInfo(Callback success)
    {

        // The presenter request is posted to the Android UI thread.
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSearchDevicePresenter.doGetCardInfo();
            }
        });

    }
    @ReactMethod
    void resetDevice(String address,  Callback success, Callback failure) {
        // The flag is set first so that the discovery after connecting runs doResetPair; success
        // waits for onShowResetResult.
        isResetClick = true;
        mResetDeviceSuccessCallback = success;

        if (isConnect) {
            mSearchDevicePresenter.doResetPair();

        } else {
            mDevice = bleManager.getBluetoothDevice(address);
            String deviceName = mDevice.getName();
            // A name not yet known, or without the marker, is kept as it is.
            if (deviceName != null && deviceName.contains("CWS"))
                deviceName = deviceName.substring(deviceName.indexOf("CWS"), deviceName.length());
            if (!mSearchDevicePresenter.isBondDevice(mDevice))
                mSearchDevicePresenter.doBondDevice(mDevice);
            else
                mSearchDevicePresenter.doConnect(mDevice);

        }
    }

    @Override
    public void handleBleScanEvent(String data) {
        // If data is not valid JSON, the exception is printed and onDeviceFound is still emitted,
        // carrying null.
        JSONObject jsonObject = null;
        WritableMap deviceMap = null;
        try {
            jsonObject = new JSONObject(data);
            BundleJSONConverter bjc = new BundleJSONConverter();
            deviceMap = Arguments.fromBundle(bjc.convertToBundle(jsonObject));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onDeviceFound", deviceMap);
    }

    /**
     * Connects the stored mDevice rather than the argument; a false result is only logged.
     */
    public void bonded(BluetoothDevice bluetoothDevice) {

        if (!mSearchDevicePresenter.doConnect(mDevice)) {
            Log.e("SetupDeviceModule", "Error");
        }

    }

    public void bondFail(BluetoothDevice bluetoothDevice) {
        Log.e("SetupDeviceModule", "Bonding Failed");
    }

    @Override
    public void onConnectResult(int status) {

        // STATE_CONNECTED does nothing because the link counts as ready only in
        // onBleServicesDiscovered. A disconnect clears the state and reconnects to mDevice when
        // known; other states only clear it.
        switch (status) {
            case BluetoothProfile.STATE_CONNECTED:
                break;
            case BluetoothProfile.STATE_DISCONNECTED:
                isConnect = false;
                ((MainActivity) Objects.requireNonNull(context.getCurrentActivity())).setIsConnected(isConnect);
                if (mDevice != null) {
                    mSearchDevicePresenter.doConnect(mDevice);
                }
                break;
            default:
                isConnect = false;
                ((MainActivity) Objects.requireNonNull(context.getCurrentActivity())).setIsConnected(isConnect);
                break;
        }
    }

    @Override
    public void onBleServicesDiscovered() {

        // Service discovery is the point where the link is usable: a reset request proceeds,
        // otherwise the connection is recorded and reported.
        if (isResetClick) {
            mSearchDevicePresenter.doResetPair();
        } else {
            isConnect = true;
            ((MainActivity) Objects.requireNonNull(context.getCurrentActivity())).setIsConnected(isConnect);
            // Because the callback is nulled here, a rediscovery after the automatic reconnect in
            // onConnectResult neither resolves it nor emits CONNECTED again.
            if (mConnectDeviceSuccessCallback != null) {
                mConnectDeviceSuccessCallback.invoke();
                mConnectDeviceSuccessCallback=null;
                context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onBleConnectionStateUpdated", CONNECTED);


            }
            if(isInitialSetup) {
                mSearchDevicePresenter.doCheckAppletExist();
            }

        }

    }

    @Override
    public void onShowFirstPairView() {
        // Asks JavaScript to prompt a button press on the card, then starts registration.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("pressButtonOnWallet", "");
        mSearchDevicePresenter.doRegister();
        callGetCardInfoOnUpdateSkip = false;
    }

    @Override
    public void onResetCancel(String reason) {

    }

    @Override
    public void onShowCwLockView() {

    }

    @Override
    public void onShowEmptyWalletView() {

    }

    @Override
    public void onShowResetResult(String status) {

        // The status string goes to the resetDevice success callback, after which the link is
        // dropped and MainActivity is marked disconnected.
        isResetClick = false;
        mResetDeviceSuccessCallback.invoke(status);
        ((MainApplication)context.getApplicationContext()).getBleManager().disConnectBle();

        ((MainActivity)Objects.requireNonNull(context.getCurrentActivity())).setIsConnected(false);

    }

    @Override
    public void onShowInputPasswordView() {

    }

    @Override
    public void onShowReTryView() {

    }

    @Override
    public void onShowSearchDeviceView() {


    }

    @Override
    public void onInitSearchDevice(List<BluetoothDevice> devices) {


    }

    @Override
    public void onShowWallet() {


    }

    @Override
    public void onTimeCancel(String reason) {


    }

    @Override
    public void onUpdateProgress(int progress) {

    }

    @Override
    public void onUpdateProgressFinish() {
        // Once update progress finishes, the presenter refreshes the key id.
        mSearchDevicePresenter.updateKeyId();

    }

    @Override
    public void onRequestBluetoothEnable() {
    }


    @Override
    public void onScanDevice() {


    }

    @Override
    public void onScanDeviceResult(BluetoothDevice device) {

    }

    public void onOldWalletFound(){
        // JavaScript is told setup is underway before account setup starts.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onSetupUnderway","");
        mSearchDevicePresenter.doSetupAccount();
    }

    @Override
    public void onCheckNeedSeUpdateResult(boolean isNeedUpdate, String otaCode) {
        // For example, isNeedUpdate true with isUpdateUsingSettingsPage true takes the else
        // branch: no event, mark no update, connect, and fetch card info unless registration has
        // begun.
        if (isNeedUpdate && !isUpdateUsingSettingsPage) {
            WritableMap firmwareMap = Arguments.createMap();
            firmwareMap.putString("isNeedUpdate", String.valueOf(true));
            firmwareMap.putString("otaCode", otaCode);
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onNewFirmwareAvailable", firmwareMap);
        } else {
            mSearchDevicePresenter.notNeedFirmwareUpdate();
            mSearchDevicePresenter.doConnect(mDevice);
            if(callGetCardInfoOnUpdateSkip)
                mSearchDevicePresenter.doGetCardInfo();
        }
    }

    @Override
    public void onCheckAppletExistResult(boolean exist) {
        // Card info is fetched whether or not the applet exists.
        mSearchDevicePresenter.doGetCardInfo();
    }

    @Override
    public void onRegisterDevice(String status) {
        // Only the success status ends init mode and emits "onDevicePairComplete"; other statuses
        // produce nothing.
        if(RNAttribute.STATUS_SUCCESS.equals(status)) {
            mSearchDevicePresenter.setIsSelectCardInitMode(false);
            context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onDevicePairComplete", "");
        }
    }

    @Override
    public void onPairingPasswordRequired() {
        // Leaves select-card init mode before asking JavaScript for the pairing password.
        mSearchDevicePresenter.setIsSelectCardInitMode(false);
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("onPairingPasswordRequired", "");
    }

    public void onNewFirmwareAvailable() {
    }

    /**
     * A paired card that recognizes this phone and holds a wallet: its accounts are set up and
     * stored, out of select-card init mode.
     */
    @Override
    public void onSetupAccount() {
        mSearchDevicePresenter.setIsSelectCardInitMode(false);
        onOldWalletFound();
    }
}
