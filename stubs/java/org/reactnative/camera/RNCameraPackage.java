// Stand-in for react-native-camera's RNCameraPackage: a plug-in package that registers no modules and no view managers here.
package org.reactnative.camera;

import com.facebook.react.ReactPackage;

public class RNCameraPackage implements ReactPackage {}
