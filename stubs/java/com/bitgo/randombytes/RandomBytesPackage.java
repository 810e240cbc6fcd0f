// Stand-in for react-native-randombytes' RandomBytesPackage: a plug-in package that registers no modules and no view managers here.
package com.bitgo.randombytes;

import com.facebook.react.ReactPackage;

public class RandomBytesPackage implements ReactPackage {}
