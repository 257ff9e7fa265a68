// Stand-in for React Native's ReactActivityDelegate: loading the app creates the React context, and with it the
// native modules; no JS bundle or React view exists here.
package com.facebook.react;

import android.os.Bundle;
import android.util.Log;

public class ReactActivityDelegate {
    private final ReactActivity activity;
    private final String mainComponentName;

    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        this.activity = activity;
        this.mainComponentName = mainComponentName;
    }

    public String getMainComponentName() {
        return mainComponentName;
    }

    public void onCreate(Bundle savedInstanceState) {
        activity.getReactNativeHost().getReactInstanceManager().createReactContext();
        Log.i("ReactNative", "Running \"" + mainComponentName + "\"");
    }

    public void onDestroy() {
    }

    public boolean onBackPressed() {
        // React Native returns true once its instance exists; this stub always returns false.
        return false;
    }
}
