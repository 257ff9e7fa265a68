/*
 * Makes the Application the React Native host: getReactNativeHost always returns the one host
 * built with it, and that host's packages bring in the printer, background starter and STOMP
 * modules.
 */
package com.mivabex.heso_mobile

import android.app.Application
import com.elviLor.BackgroundStaterPackage
import com.elviLor.PrinterPackage
import com.elviLor.StompPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {

    private val reactNativeHost: ReactNativeHost = object : ReactNativeHost(this) {
        override fun getPackages(): List<ReactPackage> =
            listOf(PrinterPackage(), BackgroundStaterPackage(), StompPackage())
    }

    override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
