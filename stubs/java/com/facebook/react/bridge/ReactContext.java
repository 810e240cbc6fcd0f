// Stand-in for React Native's ReactContext: holds the native modules and the current activity, and hands emitted events to JS listeners on the main looper.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    public interface JSEventListener {
        void onEvent(String eventName, Object data);
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<JSEventListener> jsEventListeners = new CopyOnWriteArrayList<>();
    private volatile List<NativeModule> nativeModules;
    private volatile Activity currentActivity;

    // Like the JS bridge, the value is copied when emitted and delivered later, in order, on the main looper.
    private final DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter = (eventName, data) -> {
        final Object value = Arguments.toJS(data);
        mainHandler.post(() -> {
            for (JSEventListener listener : jsEventListeners) {
                listener.onEvent(eventName, value);
            }
        });
    };

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithModules(List<NativeModule> modules) {
        nativeModules = modules;
    }

    /**
     * Only the device event emitter is served, and any other interface throws; React Native's
     * context returns a proxy for any JS module interface.
     */
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        return jsInterface.cast(eventEmitter);
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleInterface) {
        if (nativeModules == null) {
            throw new IllegalStateException("Native modules are not created yet");
        }
        for (NativeModule module : nativeModules) {
            if (moduleInterface.isInstance(module)) {
                return moduleInterface.cast(module);
            }
        }
        throw new IllegalArgumentException("No native module " + moduleInterface.getName());
    }

    public NativeModule getNativeModule(String moduleName) {
        for (NativeModule module : nativeModules) {
            if (module.getName().equals(moduleName)) {
                return module;
            }
        }
        return null;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * React Native's context also marks itself resumed and calls its lifecycle event listeners
     * here; this stub only keeps the activity.
     */
    public void onHostResume(Activity activity) {
        currentActivity = activity;
    }

    public void onHostDestroy() {
        currentActivity = null;
    }

    public void addJSEventListener(JSEventListener listener) {
        jsEventListeners.add(listener);
    }

    public void removeJSEventListener(JSEventListener listener) {
        jsEventListeners.remove(listener);
    }
}
