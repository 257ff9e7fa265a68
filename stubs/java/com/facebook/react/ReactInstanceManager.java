// Stand-in for React Native's ReactInstanceManager: creates the React context and registers the native modules
// of every package in it. No JS bundle runs; the context is created at once, on the caller's thread.
package com.facebook.react;

import android.app.Application;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private volatile ReactContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }

    synchronized void createReactContext() {
        // A second call keeps the first context; React Native's createReactContextInBackground
        // fails an assertion when called twice.
        if (currentReactContext != null) return;
        ReactApplicationContext context = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            context.addNativeModules(reactPackage.createNativeModules(context));
        }
        currentReactContext = context;
    }
}
