// Stand-in for react-native-linear-gradient's LinearGradientPackage: a plug-in package that registers no modules and no view managers here.
package com.BV.LinearGradient;

import com.facebook.react.ReactPackage;

public class LinearGradientPackage implements ReactPackage {}
