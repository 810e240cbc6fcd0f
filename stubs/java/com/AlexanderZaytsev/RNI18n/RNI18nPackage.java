// Stand-in for react-native-i18n's RNI18nPackage: a plug-in package that registers no modules and no view managers here.
package com.AlexanderZaytsev.RNI18n;

import com.facebook.react.ReactPackage;

public class RNI18nPackage implements ReactPackage {}
