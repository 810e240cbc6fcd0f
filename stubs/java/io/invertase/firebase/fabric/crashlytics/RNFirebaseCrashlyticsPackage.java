// Stand-in for react-native-firebase's RNFirebaseCrashlyticsPackage: a plug-in package that registers no modules and no view managers here.
package io.invertase.firebase.fabric.crashlytics;

import com.facebook.react.ReactPackage;

public class RNFirebaseCrashlyticsPackage implements ReactPackage {}
