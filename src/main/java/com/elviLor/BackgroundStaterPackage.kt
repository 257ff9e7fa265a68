/*
 * Registers BackgroundStarterModule with React Native as this package's only native module, built
 * on the app's ReactApplicationContext.
 */
package com.elviLor

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.mivabex.heso_mobile.BackgroundService.BackgroundStarterModule

class BackgroundStaterPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        val modules = mutableListOf<NativeModule>()
        modules.add(BackgroundStarterModule(reactContext))
        return modules
    }

    /**
     * An empty list means this package adds no native UI components; only the module list matters.
     */
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        return emptyList()
    }
}
