package com.mivabex.heso_mobile

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint.fabricEnabled
import com.facebook.react.defaults.DefaultReactActivityDelegate
import com.mivabex.heso_mobile.socket.StompModule
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registered before super.onCreate so the splash screen is attached before the React view
        // is created.
        SplashScreenManager.registerOnActivity(this)

        // Passing null instead of savedInstanceState means no saved view state is restored, so the
        // React tree is always rebuilt from scratch.
        super.onCreate(null)
    }


    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate]. Here we use a util class [DefaultReactActivityDelegate]
     * which allows you to easily enable Fabric with two boolean flags.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
        this,
        true,
            object : DefaultReactActivityDelegate(
        this,
        mainComponentName,
        fabricEnabled
      ){})
    }

    /**
    * Align the back button behavior with Android S
    * where moving root activities to background instead of finishing activities.
    */
    override fun invokeDefaultOnBackPressed() {
        // On Android R and below, back on a root activity sends the task to the background instead
        // of finishing it.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                // For non-root activities, use the default implementation to finish them.
                super.invokeDefaultOnBackPressed()
            }
            return
        }

        // Use the default back button implementation on Android S
        // because it's doing more than [Activity.moveTaskToBack] in fact.
        super.invokeDefaultOnBackPressed()
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // currentReactContext is null if React never started, so the disconnect is then skipped.
        val stompModule = reactNativeHost.reactInstanceManager.currentReactContext
            ?.getNativeModule(StompModule::class.java)
        stompModule?.internalDisconnect()
    }
}
