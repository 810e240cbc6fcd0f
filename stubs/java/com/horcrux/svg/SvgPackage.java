// Stand-in for react-native-svg's SvgPackage: a plug-in package that registers no modules and no view managers here.
package com.horcrux.svg;

import com.facebook.react.ReactPackage;

public class SvgPackage implements ReactPackage {}
