/*
 * Runs the print service by hand. Robolectric only queues service intents, so the test takes each
 * intent from the queue and builds the service itself. Main looper time then shows the poll: one
 * headless start at once, then one every 30 seconds, and none after the starter stops the service.
 */
package com.mivabex.heso_mobile

import android.app.Notification
import android.os.Looper
import com.mivabex.heso_mobile.BackgroundService.BackgroundStarterModule
import com.mivabex.heso_mobile.BackgroundService.PrintForegroundService
import com.mivabex.heso_mobile.BackgroundService.PrintHeadlessService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowPowerManager
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PrintServiceTest {
    @Test
    fun printServicePollsInTheForegroundUntilStopped() {
        val starter = StartedApp().context.getNativeModule(BackgroundStarterModule::class.java)!!
        val android = shadowOf(RuntimeEnvironment.getApplication())
        val looper = shadowOf(Looper.getMainLooper())

        starter.startPrintService()
        val start = android.nextStartedService
        assertEquals(PrintForegroundService::class.java.name, start.component!!.className)
        val service = Robolectric.buildService(PrintForegroundService::class.java, start).create().startCommand(0, 1)
        val notification = shadowOf(service.get()).lastForegroundNotification
        assertEquals("print_channel", notification.channelId)
        assertEquals("Printing Service", notification.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Listening for print jobs...", notification.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(R.drawable.ic_launcher_background, notification.smallIcon.resId)

        // Runs what is due now, which includes the first poll.
        looper.idle()
        val poll = android.nextStartedService
        assertEquals(PrintHeadlessService::class.java.name, poll.component!!.className)
        // The wake lock has been taken for the poll and is still held.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        Robolectric.buildService(PrintHeadlessService::class.java, poll).create().startCommand(0, 1)
        // single fails if the JS task was started more than once.
        assertEquals("Starting JS task \"CheckPendingPrints\" with data {}, timeout 5000 ms, allowed in foreground: true",
            ShadowLog.getLogsForTag("HeadlessJsTaskService").single().msg)

        // 29 s pass with no new start, then the 30th second brings the next one, so polls are 30 s
        // apart.
        looper.idleFor(Duration.ofSeconds(29))
        assertNull(android.nextStartedService)
        looper.idleFor(Duration.ofSeconds(1))
        assertEquals(PrintHeadlessService::class.java.name, android.nextStartedService.component!!.className)

        starter.stopPrintService()
        // Stopping goes to the foreground service, not to the headless one.
        assertEquals(PrintForegroundService::class.java.name, android.nextStoppedService.component!!.className)
        service.destroy()
        // Two minutes after destroy would hold four polls, yet none come, so destroying ends the
        // schedule.
        looper.idleFor(Duration.ofMinutes(2))
        assertNull(android.nextStartedService)
    }
}
