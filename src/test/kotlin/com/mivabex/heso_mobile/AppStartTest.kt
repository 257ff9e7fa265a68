/*
 * Checks that setting up MainActivity starts MainApplication, with React Native running its main
 * component and all three native modules present. It then checks that back finishes the activity
 * and that a full pause, stop and destroy leaves it destroyed.
 */
package com.mivabex.heso_mobile

import com.mivabex.heso_mobile.BackgroundService.BackgroundStarterModule
import com.mivabex.heso_mobile.elviLor.PrinterModule
import com.mivabex.heso_mobile.socket.StompModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun startsWithTheModulesOfMainApplicationAndStops() {
        val app = StartedApp()
        assertTrue(RuntimeEnvironment.getApplication() is MainApplication)
        assertTrue(ShadowLog.getLogsForTag("SplashScreen").isNotEmpty())
        assertTrue(ShadowLog.getLogsForTag("ReactNative").any { it.msg == "Running \"main\"" })
        assertTrue(app.context.getNativeModule("PrinterModule") is PrinterModule)
        assertTrue(app.context.getNativeModule("BackgroundStarter") is BackgroundStarterModule)
        // Looked up by class, so the name JS uses is checked as well.
        assertEquals("StompModule", app.context.getNativeModule(StompModule::class.java)!!.name)

        app.activity.get().onBackPressed()
        assertTrue(app.activity.get().isFinishing)
        app.activity.pause().stop().destroy()
        assertTrue(app.activity.get().isDestroyed)
    }
}
