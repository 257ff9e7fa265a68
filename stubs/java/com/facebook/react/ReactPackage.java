// Stand-in for React Native's ReactPackage (the real one runs on native libraries that don't load on the JVM).
package com.facebook.react;

import android.view.View;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.ViewManager;
import java.util.List;

public interface ReactPackage {
    List<NativeModule> createNativeModules(ReactApplicationContext reactContext);

    List<ViewManager<View, ReactShadowNode<?>>> createViewManagers(ReactApplicationContext reactContext);
}
