/*
 * Puts StompModule into React Native: the host calls createNativeModules with its context and gets
 * one StompModule built on it, and gets an empty list from createViewManagers.
 */
package com.elviLor

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.mivabex.heso_mobile.socket.StompModule

/**
 * Exposes StompModule to React Native as a native module only.
 */
class StompPackage : ReactPackage {
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> {
        // Each call builds a new module bound to the context passed in.
        return mutableListOf(StompModule(reactContext))
    }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> {
        // No native views, so no view managers.
        return emptyList()
    }
}
