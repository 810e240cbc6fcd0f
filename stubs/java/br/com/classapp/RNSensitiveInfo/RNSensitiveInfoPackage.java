// Stand-in for react-native-sensitive-info's RNSensitiveInfoPackage: a plug-in package that registers no modules and no view managers here.
package br.com.classapp.RNSensitiveInfo;

import com.facebook.react.ReactPackage;

public class RNSensitiveInfoPackage implements ReactPackage {}
