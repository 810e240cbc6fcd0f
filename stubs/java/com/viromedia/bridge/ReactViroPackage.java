// Stand-in for the Viro AR renderer's ReactViroPackage: a plug-in package that registers no modules and no view managers here.
package com.viromedia.bridge;

import com.facebook.react.ReactPackage;

public class ReactViroPackage implements ReactPackage {
    public enum ViroPlatform {
        GVR
    }

    public ReactViroPackage(ViroPlatform platform) {
    }
}
