// Stand-in for React Native's ReactInstanceManager: creates one ReactApplicationContext and every package's modules on a background thread, and tracks the current activity.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.common.LifecycleState;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactInstanceManager {
    public interface ReactInstanceEventListener {
        void onReactContextInitialized(ReactContext context);
    }

    private final Application application;
    private final List<ReactPackage> packages;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<ReactInstanceEventListener> listeners = new CopyOnWriteArrayList<>();
    private LifecycleState lifecycleState;
    private Activity currentActivity;
    private volatile ReactContext currentReactContext;
    private boolean hasStartedCreatingInitialContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages, LifecycleState initialLifecycleState) {
        this.application = application;
        this.packages = new ArrayList<>(packages);
        this.lifecycleState = initialLifecycleState;
    }

    public static ReactInstanceManagerBuilder builder() {
        return new ReactInstanceManagerBuilder();
    }

    public synchronized boolean hasStartedCreatingInitialContext() {
        return hasStartedCreatingInitialContext;
    }

    public synchronized void createReactContextInBackground() {
        if (hasStartedCreatingInitialContext) {
            throw new AssertionError("createReactContextInBackground should only be called when creating the react application for the first time");
        }
        hasStartedCreatingInitialContext = true;
        new Thread(this::createReactContext, "create_react_context").start();
    }

    /**
     * Only the context and the packages' native modules are built. React Native's manager also
     * loads and runs the JavaScript bundle, which this stub never does.
     */
    private void createReactContext() {
        try {
            ReactApplicationContext context = new ReactApplicationContext(application);
            List<NativeModule> modules = new ArrayList<>();
            for (ReactPackage reactPackage : packages) {
                // Only the given packages contribute modules; React Native also adds its own core
                // modules first.
                modules.addAll(reactPackage.createNativeModules(context));
            }
            context.initializeWithModules(modules);
            synchronized (this) {
                currentReactContext = context;
                if (lifecycleState == LifecycleState.RESUMED) {
                    context.onHostResume(currentActivity);
                }
            }
            mainHandler.post(() -> {
                for (ReactInstanceEventListener listener : listeners) {
                    listener.onReactContextInitialized(context);
                }
            });
        } catch (Throwable t) {
            // As in React Native, a failure while creating the context crashes the app: rethrown on the main looper.
            mainHandler.post(() -> {
                throw new RuntimeException("Creating the React context failed", t);
            });
        }
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    public void addReactInstanceEventListener(ReactInstanceEventListener listener) {
        listeners.add(listener);
    }

    public synchronized void onHostResume(Activity activity) {
        currentActivity = activity;
        lifecycleState = LifecycleState.RESUMED;
        if (currentReactContext != null) {
            currentReactContext.onHostResume(activity);
        }
    }

    public synchronized void onHostDestroy(Activity activity) {
        if (activity != currentActivity) {
            return;
        }
        currentActivity = null;
        lifecycleState = LifecycleState.BEFORE_CREATE;
        if (currentReactContext != null) {
            currentReactContext.onHostDestroy();
        }
    }
}
