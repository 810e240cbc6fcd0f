// Stand-in for react-native-code-push's CodePush package: a plug-in package that registers no modules and no view managers here.
package com.microsoft.codepush.react;

import android.content.Context;

import com.facebook.react.ReactPackage;

public class CodePush implements ReactPackage {
    public CodePush(String deploymentKey, Context context, boolean isDebugMode) {
    }

    // No update is ever downloaded here, so the bundle is the one packed in the APK's assets.
    public static String getJSBundleFile() {
        return "assets://index.android.bundle";
    }
}
