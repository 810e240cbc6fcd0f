// Stand-in for react-native-fetch-blob's RNFetchBlobPackage: a plug-in package that registers no modules and no view managers here.
package com.RNFetchBlob;

import com.facebook.react.ReactPackage;

public class RNFetchBlobPackage implements ReactPackage {}
