// Stand-in for react-native-splash-screen's SplashScreenReactPackage: a plug-in package that registers no modules and no view managers here.
package org.devio.rn.splashscreen;

import com.facebook.react.ReactPackage;

public class SplashScreenReactPackage implements ReactPackage {}
