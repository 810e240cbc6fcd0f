// Stand-in for React Native's ReactInstanceManagerBuilder: collects the settings of a ReactInstanceManager; build() fails without an application, a bundle (or, with developer support, a JS module path) or a lifecycle state.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManagerBuilder {
    private final List<ReactPackage> packages = new ArrayList<>();
    private Application application;
    private String jsBundle;
    private String jsMainModulePath;
    private boolean useDeveloperSupport;
    private LifecycleState initialLifecycleState;

    ReactInstanceManagerBuilder() {
    }

    public ReactInstanceManagerBuilder setApplication(Application application) {
        this.application = application;
        return this;
    }

    public ReactInstanceManagerBuilder setBundleAssetName(String bundleAssetName) {
        this.jsBundle = bundleAssetName;
        return this;
    }

    public ReactInstanceManagerBuilder setJSBundleFile(String jsBundleFile) {
        this.jsBundle = jsBundleFile;
        return this;
    }

    public ReactInstanceManagerBuilder setJSMainModulePath(String jsMainModulePath) {
        this.jsMainModulePath = jsMainModulePath;
        return this;
    }

    public ReactInstanceManagerBuilder addPackage(ReactPackage reactPackage) {
        packages.add(reactPackage);
        return this;
    }

    public ReactInstanceManagerBuilder setUseDeveloperSupport(boolean useDeveloperSupport) {
        this.useDeveloperSupport = useDeveloperSupport;
        return this;
    }

    public ReactInstanceManagerBuilder setInitialLifecycleState(LifecycleState initialLifecycleState) {
        this.initialLifecycleState = initialLifecycleState;
        return this;
    }

    public ReactInstanceManager build() {
        if (application == null) {
            throw new AssertionError("Application property has not been set with this builder");
        }
        if (jsBundle == null && (!useDeveloperSupport || jsMainModulePath == null)) {
            throw new AssertionError("JS Bundle File or Asset URL has to be provided when dev support is disabled");
        }
        if (initialLifecycleState == null) {
            throw new AssertionError("Initial lifecycle state was not set");
        }
        // React Native's builder also turns the bundle name or file and the developer-support
        // settings into a bundle loader and a dev support manager for the new manager; this stub
        // uses them only for the check above.
        return new ReactInstanceManager(application, packages, initialLifecycleState);
    }
}
