// Stand-in for React Native's MainReactPackage: the core modules are not rebuilt here, so it registers no modules and no view managers.
package com.facebook.react.shell;

import com.facebook.react.ReactPackage;

public class MainReactPackage implements ReactPackage {}
