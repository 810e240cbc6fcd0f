// Stand-in for react-native-firebase's RNFirebasePackage: a plug-in package that registers no modules and no view managers here.
package io.invertase.firebase;

import com.facebook.react.ReactPackage;

public class RNFirebasePackage implements ReactPackage {}
