/*
 * Configures the React Native host, opens the encrypted greenDAO database and holds the shared
 * BleManager for the process. onCreate runs before any activity. It applies the app theme, builds
 * the DaoSession from the encrypted database, initialises SoLoader and hands the host's
 * ReactInstanceManager to RNManager. Other components reach one DaoSession and one BleManager
 * through the getters; MainActivity disconnects and clears the BleManager when it is destroyed.
 */
package com.ralnoto;

import android.content.Context;
import android.support.multidex.MultiDexApplication;
import android.util.Log;

import br.com.classapp.RNSensitiveInfo.RNSensitiveInfoPackage;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.BV.LinearGradient.LinearGradientPackage;
import com.RNFetchBlob.RNFetchBlobPackage;
import com.bitgo.randombytes.RandomBytesPackage;
import com.ralnoto.ble.BleManager;
import com.ralnoto.db.DbOpenHelper;
import com.ralnoto.entity.DaoMaster;
import com.ralnoto.entity.DaoSession;
import com.ralnoto.rn.CryptoCurrencyPackage;
import com.ralnoto.rn.RNManager;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.shell.MainReactPackage;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;
import com.microsoft.codepush.react.CodePush;
import com.surajit.rnrg.RNRadialGradientPackage;
import com.viromedia.bridge.ReactViroPackage;

import io.invertase.firebase.RNFirebasePackage;
import io.invertase.firebase.fabric.crashlytics.RNFirebaseCrashlyticsPackage;

import java.util.Arrays;
import java.util.List;

import org.devio.rn.splashscreen.SplashScreenReactPackage;
import org.greenrobot.greendao.database.Database;
import org.reactnative.camera.RNCameraPackage;

public class MainApplication extends MultiDexApplication implements ReactApplication {
  private BleManager bleManager;
  private DaoSession daoSession;
  private Context context;
  /**
   * Supplies the native packages and the bundle location; developer support follows the debug
   * build flag.
   */
  private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
    @Override
    public boolean getUseDeveloperSupport() {
      return BuildConfig.DEBUG;
    }

    @Override
    protected List<ReactPackage> getPackages() {
      // Each package registers native modules or views with the React bridge. CodePush gets its
      // deployment key from string resources and its debug mode from the build flag.
      return Arrays.<ReactPackage>asList(
        new MainReactPackage(),
        new RNFirebasePackage(),                      // react-native-firebase
        new RNFirebaseCrashlyticsPackage(),           // react-native-firebase
        new SplashScreenReactPackage(),               // react-native-splash-screen
        new RNSensitiveInfoPackage(),
        new RNI18nPackage(),
        new CodePush(getString(R.string.reactNativeCodePush_androidDeploymentKey), getApplicationContext(), BuildConfig.DEBUG),
        new RNCameraPackage(),
        new RNRadialGradientPackage(),
        new LinearGradientPackage(),
        new SvgPackage(),
        new RandomBytesPackage(),
        new RNFetchBlobPackage(),
        new CryptoCurrencyPackage(),
        new ReactViroPackage(ReactViroPackage.ViroPlatform.valueOf("GVR"))
      );
    }

    @Override
    protected String getJSMainModuleName() {
      return "index";
    }

    @Override
    protected String getJSBundleFile() {
      // Lets CodePush choose which JS bundle file is loaded, so a downloaded update can replace
      // the packaged one.
      return CodePush.getJSBundleFile();
    }
  };

  @Override
  public ReactNativeHost getReactNativeHost() {
    return mReactNativeHost;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    Log.d("MainApplication", "onCreate()...");
    context = this;
    // The device-name dialog (appcompat) is built on the React context, which takes this theme.
    setTheme(R.style.AppTheme);
    // The session built from this helper is the single instance getDaoSession returns.
    DbOpenHelper helper = new DbOpenHelper(MainApplication.this, "coolwallets-db-encrypted", null);
    Database db = helper.getEncryptedWritableDb("PLACEHOLDER_DB_PASSWORD");
    daoSession = new DaoMaster(db).newSession();

    // SoLoader must be initialised before React Native loads its native libraries; false turns off
    // exopackage loading.
    SoLoader.init(this, /* native exopackage */ false);
    // RNManager's users reach this start's React instance, the one MainActivity starts.
    RNManager.setReactInstanceManager(mReactNativeHost.getReactInstanceManager());
  }

  /**
   * Null until onCreate has run.
   */
  public DaoSession getDaoSession() {
    return this.daoSession;
  }

  /**
   * Null until setBleManager is called, and again after MainActivity's onDestroy clears it.
   */
  public BleManager getBleManager() {
    return bleManager;
  }

  public void setBleManager(BleManager bleManager) {
    this.bleManager = bleManager;
  }

}
