/*
 * Exposes the native module "BackgroundStarter" to JavaScript, with calls that start and stop
 * PrintForegroundService through the React application context.
 */
package com.mivabex.heso_mobile.BackgroundService

import android.content.Intent
import android.os.Build
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class BackgroundStarterModule(
    private val reactContext: ReactApplicationContext
) : ReactContextBaseJavaModule(reactContext) {

    override fun getName(): String { 
        return "BackgroundStarter"
    }

    @ReactMethod
    fun startPrintService() {
        val intent = Intent(reactContext, PrintForegroundService::class.java)
        // From Android O onward a background start must go through startForegroundService, and the
        // service must then call startForeground, which PrintForegroundService does in onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            reactContext.startForegroundService(intent)
        } else {
            reactContext.startService(intent)
        }
    }

    @ReactMethod
    fun stopPrintService() {
        val intent = Intent(reactContext, PrintForegroundService::class.java)
        reactContext.stopService(intent)
    }
}
