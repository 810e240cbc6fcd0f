// Stand-in for React Native's ReactActivity: starts the application's ReactInstanceManager and tells it which activity is current.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public abstract class ReactActivity extends Activity {
    protected String getMainComponentName() {
        return null;
    }

    private ReactInstanceManager reactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ReactInstanceManager manager = reactInstanceManager();
        // This stub only starts the context, whereas React Native's ReactActivity also shows the
        // component in a root view.
        if (getMainComponentName() != null && !manager.hasStartedCreatingInitialContext()) {
            manager.createReactContextInBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        reactInstanceManager().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        reactInstanceManager().onHostDestroy(this);
    }
}
