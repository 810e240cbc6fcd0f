/*
 * Runs the Bluetooth device search and card setup flow. It asks the view to turn on Bluetooth or
 * starts a BLE scan, passes scan, connection and service-discovery events to the view, and sends
 * card requests through native modules. Their results come back as RNEvent objects, and the
 * "event" field picks a branch in handleRnEvent that stores card details, saves them to shared
 * preferences and chooses the next screen. Fields shared across calls tie these steps together: a
 * firmware check is skipped until a later SETUP_ACCOUNT success re-arms it. Calling
 * notNeedFirmwareUpdate first also lets GET_CARD_INFO results go straight to pairing, registration
 * or account setup in select-card init mode.
 */
package com.ralnoto.presenter;

import android.bluetooth.BluetoothDevice;
import android.util.Log;

import com.ralnoto.MainApplication;
import com.ralnoto.attribute.CommonAttribute;
import com.ralnoto.attribute.RNAttribute;
import com.ralnoto.bean.CardInfo;
import com.ralnoto.bean.RegisterDevice;
import com.ralnoto.ble.BleManager;
import com.ralnoto.event.BleConnectStateEvent;
import com.ralnoto.event.BleScanEvent;
import com.ralnoto.event.BleServicesDiscoveredEvent;
import com.ralnoto.event.RNEvent;
import com.ralnoto.model.FirstPairModel;
import com.ralnoto.model.WalletModel;
import com.ralnoto.rn.FirmwareUpdateModule;
import com.ralnoto.rn.SettingModule;
import com.ralnoto.rn.WalletModule;
import com.ralnoto.utils.DeviceUtils;
import com.ralnoto.utils.MyCallBack;
import com.ralnoto.utils.SharedPreferencesUtils;
import com.ralnoto.view.SearchDeviceView;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableMap;

import java.util.LinkedList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchDevicePresenter {
  /**
   * Stays true until the first scan result arrives, so the search view is shown once per
   * presenter.
   */
  private boolean isSearchDevice = true;

  /**
   * In this mode a successful GET_CARD_INFO can route straight to the next screen, and a
   * successful SETUP_ACCOUNT leaves the stored wallets untouched.
   */
  private boolean isSelectCardInitMode = false;
  /**
   * Set by notNeedFirmwareUpdate() and never cleared in this class.
   */
  private boolean notNeedFirmwareUpdate = false;
  /**
   * Gates the automatic firmware check after GET_CARD_INFO; checkFirmwareUpdate clears it, and a
   * SETUP_ACCOUNT success outside select-card init mode sets it again.
   */
  private boolean mCheckIsFirmwareUpdateAvailable = true;
  private SearchDeviceView searchDeviceView;
  private String coinType;
  private ReactContext context;
  private WalletModel walletModel;
  private BleManager bleManager;
  /**
   * Null until the first successful GET_CARD_INFO, and replaced by a new object on each later one.
   */
  private CardInfo cardInfo;

  public SearchDevicePresenter(SearchDeviceView searchDeviceView, ReactContext context, String coinType) {
    this.searchDeviceView = searchDeviceView;
    this.coinType = coinType;
    this.context = context;
    this.walletModel = new WalletModel(context);
    // The BleManager lives on the application object, so presenters reuse one instance; if none
    // exists yet, one is created and stored there, which requires the application context to be a
    // MainApplication.
    bleManager = ((MainApplication) context.getApplicationContext()).getBleManager();
    if (bleManager == null) {
      bleManager = new BleManager(context);
      ((MainApplication) context.getApplicationContext()).setBleManager(bleManager);
    }
  }

  public void setIsSelectCardInitMode(boolean isSelectCardInitMode) {
    this.isSelectCardInitMode = isSelectCardInitMode;
  }

  public void initSearchDevice() {
    LinkedList<BluetoothDevice> list = new LinkedList<>();
    // The view starts from an empty device list.
    searchDeviceView.onInitSearchDevice(list);
  }

  public void requestOpenBluetooth() {
    // If Bluetooth is off, the view is asked to request it; otherwise scanning starts right away.
    if (!bleManager.isOpen()) {
      searchDeviceView.onRequestBluetoothEnable();
    } else {
      scanDevice();
    }
  }

  public boolean scanDevice() {
    // Returns false if Bluetooth is off or the scan could not start; the view is told only when
    // scanning really began.
    if (bleManager.isOpen() && bleManager.startScanBle()) {
      searchDeviceView.onScanDevice();
      return true;
    }
    return false;
  }

  @Subscribe
  public void handleBleScanEvent(BleScanEvent event) {
    Log.w("SetupDeviceModule", event.toString());
    JSONObject object = new JSONObject();
    try {
      // A JSONException is only logged, so the view may get a partial object such as one holding
      // just the address.
      object.put("address", event.getDevice().getAddress());
      object.put("name", event.getDevice().getName());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    searchDeviceView.handleBleScanEvent(object.toString());

    // Only the first scan event shows the search view; each event still passes its device on
    // afterwards.
    if (isSearchDevice) {
      searchDeviceView.onShowSearchDeviceView();
      isSearchDevice = false;
    }
    searchDeviceView.onScanDeviceResult(event.getDevice());
  }

  public void doResetPair() {
    context.getNativeModule(SettingModule.class).resetPair();
  }

  public boolean isBondDevice(BluetoothDevice device) {
    return bleManager.getBondedDevice().contains(device);
  }

  public void doBondDevice(BluetoothDevice device) {
    bleManager.bondDevice(device);
  }

  public boolean doConnect(BluetoothDevice device) {
    SharedPreferencesUtils.restoreConnectDevicePref(context, device);
    // A null device returns false without connecting; otherwise the result is whatever connectBle
    // reports for the device's address.
    if (device == null) {
      return false;
    }
    return bleManager.connectBle(device.getAddress());
  }

  public void doCheckAppletExist() {
    context.getNativeModule(FirmwareUpdateModule.class).checkAppletExist();
  }

  public void doGetCardInfo() {
    context.getNativeModule(SettingModule.class).getCardInfo();
  }

  public void doSetupAccount() {
    context.getNativeModule(WalletModule.class).setupAccount();
  }

  public void updateKeyId() {
    List<String> addressLastKeyIds = walletModel.getAddressLastKeyIds();
    context.getNativeModule(SettingModule.class).updateKeyId(addressLastKeyIds);
  }

  public void checkFirmwareUpdate(String seVersion) {
    // No further automatic check until the account has been set up again
    mCheckIsFirmwareUpdateAvailable = false;
    context.getNativeModule(FirmwareUpdateModule.class).checkSeUpdate(seVersion);
  }

  /**
   * The flag is set before the null check, so a later GET_CARD_INFO in select-card init mode can
   * route directly even if no card info is known yet.
   */
  public void notNeedFirmwareUpdate() {
    notNeedFirmwareUpdate = true;
    if (cardInfo == null) {
      return;
    }
    boolean freezeStatus = cardInfo.getIsFreeze();
    boolean pairStatus = cardInfo.getIsPair();
    boolean isCardRecognized = cardInfo.getIsCardRecognized();
    boolean isEmptyWallet = cardInfo.getIsEmptyWallet();
    // The order of checks matters: a frozen but unrecognized card shows the lock view before
    // pairing is looked at. For example, frozen, recognized, paired and holding a wallet leads to
    // account setup.
    if (freezeStatus && !isCardRecognized) {
      searchDeviceView.onShowCwLockView();
    } else if (pairStatus) {
      if (isCardRecognized) {
        if (!isEmptyWallet) {
          searchDeviceView.onSetupAccount();
        } else {
          searchDeviceView.onShowEmptyWalletView();
        }
      } else {
        searchDeviceView.onShowInputPasswordView();
      }
    } else {
      // An unpaired card always goes to first pairing, whatever its other flags are.
      searchDeviceView.onShowFirstPairView();
    }
  }

  @Subscribe
  public void handleBleConnectStateEvent(BleConnectStateEvent event) {
    searchDeviceView.onConnectResult(event.getBleState());
  }

  @Subscribe
  public void handleBleServicesDiscoveredEvent(BleServicesDiscoveredEvent event) {
    searchDeviceView.onBleServicesDiscovered();
  }

  @Subscribe
  public void handleRnEvent(RNEvent event) {
    ReadableMap result = event.getResult();
    // The event name chooses the branch; a null name would throw NullPointerException at the
    // switch.
    String rnEvent = result.getString("event");
    String status = result.getString("status");
    switch (rnEvent) {
      case "GET_CARD_INFO":
        if (RNAttribute.STATUS_SUCCESS.equals(status)) {
          ReadableMap data = result.getMap("data");
          boolean pairStatus = data.getBoolean("pairStatus");
          boolean freezeStatus = data.getBoolean("freezeStatus");
          // walletStatus true means the card holds a wallet, so it is inverted here.
          boolean isEmptyWallet = !data.getBoolean("walletStatus");
          boolean isCardRecognized = data.getBoolean("isCardRecognized");
          boolean isShowFullAddress = data.getBoolean("showFullAddress");
          String accountDigest = data.getString("accountDigest");
          int pairRemainTimes = data.getInt("pairRemainTimes");
          int seVersion = data.getInt("SEVersion");
          String mcuVersion = data.getString("MCUVersion");
          Log.e("SearchDevicePresenter", "isPair: " + pairStatus);
          Log.e("SearchDevicePresenter", "isFreeze: " + freezeStatus);
          Log.e("SearchDevicePresenter", "isEmptyWallet: " + isEmptyWallet);
          Log.e("SearchDevicePresenter", "isCardRecognized: " + isCardRecognized);
          Log.e("SearchDevicePresenter", "isShowFullAddress: " + isShowFullAddress);
          Log.e("SearchDevicePresenter", "accountDigest: " + accountDigest);
          Log.e("SearchDevicePresenter", "pairRemainTimes: " + pairRemainTimes);
          Log.e("SearchDevicePresenter", "seVersion: " + seVersion);
          Log.e("SearchDevicePresenter", "mcuVersion: " + mcuVersion);

          cardInfo = new CardInfo();
          cardInfo.setIsPair(pairStatus);
          cardInfo.setIsFreeze(freezeStatus);
          cardInfo.setIsEmptyWallet(isEmptyWallet);
          cardInfo.setIsCardRecognized(isCardRecognized);
          cardInfo.setIsShowFullAddress(isShowFullAddress);
          cardInfo.setAccountDigest(accountDigest);
          cardInfo.setPairRemainTimes(pairRemainTimes);
          cardInfo.setSeVersion(seVersion);
          cardInfo.setMcuVersion(mcuVersion);

          // The card state is kept in preferences so other screens can read it without asking the
          // card again.
          SharedPreferencesUtils.restoreCardRecognizedPref(context, isCardRecognized);
          SharedPreferencesUtils.restoreExistWalletPref(context, !isEmptyWallet);
          SharedPreferencesUtils.restoreAccountDigestPref(context, accountDigest);
          SharedPreferencesUtils.restoreSeVersionPref(context, seVersion);
          SharedPreferencesUtils.restoreMcuVersionPref(context, mcuVersion);

          // Direct routing needs all three conditions. Example: select mode, paired, recognized
          // and an empty wallet calls onRegisterDevice with the success status. If any condition
          // is false, the flow falls through to the firmware check.
          if (notNeedFirmwareUpdate && pairStatus && isSelectCardInitMode) {
            if (!isCardRecognized) {
              searchDeviceView.onPairingPasswordRequired();
              break;
            }
            // A recognized card with an empty wallet goes to device registration and is handed the
            // GET_CARD_INFO status; one holding a wallet goes on to account setup.
            if (isEmptyWallet) {

              searchDeviceView.onRegisterDevice(status);
              break;
            }
            searchDeviceView.onSetupAccount();
            break;
          }

          if (mCheckIsFirmwareUpdateAvailable) {
            // The SE version is passed as a decimal string, for example 5 becomes "5".
            checkFirmwareUpdate(String.valueOf(seVersion));
          }
        } else {
          // Any non-success status for card info offers a retry.
          searchDeviceView.onShowReTryView();
        }
        break;
      case "SETUP_ACCOUNT":
        if (RNAttribute.STATUS_SUCCESS.equals(status)) {
          Log.e("SearchDevicePresenter", "Setup Account");
          // Outside select-card init mode, the stored HD wallets are replaced with those in the
          // result and the firmware check is re-armed.
          if (!isSelectCardInitMode) {
            walletModel.deleteHdWallets();
            walletModel.addHdWallets(result);
            walletModel.addWallets();
            mCheckIsFirmwareUpdateAvailable = true;
            searchDeviceView.onUpdateProgressFinish();
          }
        } else {
          searchDeviceView.onShowReTryView();
        }
        break;
      case "GET_BALANCE":
      // These results are accepted but need no action here.
      case "UPDATE_KEYID":
        // do nothing
        break;
      case "UPDATE_BALANCE":
        if (RNAttribute.STATUS_SUCCESS.equals(status)) {
          searchDeviceView.onShowWallet();
        } else {
          searchDeviceView.onShowReTryView();
        }
        break;
      case "PROGRESS":
        if (RNAttribute.STATUS_SUCCESS.equals(status)) {
          // Here the data field holds the progress number itself, not a map.
          int progress = result.getInt("data");
          searchDeviceView.onUpdateProgress(progress);
        } else {
          searchDeviceView.onShowReTryView();
        }
        break;
      case "IS_NEED_FIRMWARE_UPDATE":
        // A failed update check is ignored; no retry view is shown.
        if (RNAttribute.STATUS_SUCCESS.equals(status)) {
          ReadableMap data = result.getMap("data");
          boolean isNeedUpdate = data.getBoolean("isNeedUpdate");
          String SEVersion = data.getString("SEVersion");
          String OTACode = data.getString("OTACode");
          // The view gets the OTA code together with the decision so it can start an update.
          searchDeviceView.onCheckNeedSeUpdateResult(isNeedUpdate, OTACode);
        }
        break;
      case "IS_APPLET_EXIST":
        if (RNAttribute.STATUS_SUCCESS.equals(status)) {
          // A failed applet check produces no view call.
          boolean isAppletExist = result.getBoolean("data");
          searchDeviceView.onCheckAppletExistResult(isAppletExist);
        }
        break;
      case "REGISTER_DEVICE":
        // The view is told for every status, success or not.
        searchDeviceView.onRegisterDevice(status);
        break;
      case "RESET_PAIR":
        // A reset the user cancelled is dropped silently; every other status is shown.
        if (CommonAttribute.DO_CANCELED.equals(status)) {
          break;
        }
        searchDeviceView.onShowResetResult(status);
        break;
      case "CANCEL_APDU":
        // The cancel and timeout statuses are passed to the view without checking them.
        searchDeviceView.onResetCancel(status);
        break;
      case "TIMEOUT_CANCEL":
        searchDeviceView.onTimeCancel(status);
        break;
      default:
        break;
    }
  }

  public void doRegister() {
    // Registration runs only inside the callback, after the device-name helper finishes, so the
    // stored device name read below is current.
    DeviceUtils.userDeviceNameHelper(context, new MyCallBack() {
      @Override
      public void onCallback() {
        FirstPairModel model = new FirstPairModel(context);
        // A fresh pairing password is generated for each registration and sent as its decimal
        // string.
        int password = model.genPairingPassword();
        RegisterDevice registerDevice = new RegisterDevice();
        registerDevice.setDeviceName(SharedPreferencesUtils.readUserDeviceNamePref(context));
        registerDevice.setPassword(String.valueOf(password));
        context.getNativeModule(SettingModule.class).registerDevice(registerDevice);
      }
    });
  }
}
