// Stand-in for react-native-radial-gradient's RNRadialGradientPackage: a plug-in package that registers no modules and no view managers here.
package com.surajit.rnrg;

import com.facebook.react.ReactPackage;

public class RNRadialGradientPackage implements ReactPackage {}
