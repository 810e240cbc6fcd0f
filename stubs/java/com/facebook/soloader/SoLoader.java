// Stand-in for SoLoader, React Native's native library loader: no native libraries load here, so init does nothing.
package com.facebook.soloader;

import android.content.Context;

public class SoLoader {
    public static void init(Context context, boolean nativeExopackage) {
    }
}
