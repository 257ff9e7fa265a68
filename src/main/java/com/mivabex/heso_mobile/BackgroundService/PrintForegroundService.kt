/*
 * Runs as a foreground service with a low-priority notification and, from onCreate until
 * onDestroy, starts PrintHeadlessService every 30 seconds on the main looper. Each tick also takes
 * the headless-task wake lock so the JS task can run while the device would otherwise sleep.
 * Removing the app task stops the service, and START_NOT_STICKY keeps the system from recreating
 * it after it is killed.
 */
package com.mivabex.heso_mobile.BackgroundService

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import com.facebook.react.HeadlessJsTaskService
import com.mivabex.heso_mobile.R
import java.util.concurrent.TimeUnit

class PrintForegroundService : Service() {
    private val handler = Handler(Looper.getMainLooper())
    private val interval = TimeUnit.SECONDS.toMillis(30) // 30 sec

    /**
     * The runnable re-posts itself at the end of each run, so the single post in onCreate keeps
     * the cycle going until onDestroy removes it.
     */
    private val taskRunnable = object : Runnable {
        override fun run() {
            val intent = Intent(applicationContext, PrintHeadlessService::class.java)
            applicationContext.startService(intent)
            HeadlessJsTaskService.acquireWakeLockNow(applicationContext)
            handler.postDelayed(this, interval)
        }
    }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()

        // The channel id must match the one registered in createNotificationChannel, or the
        // notification has no channel on Android O and later.
        val notification = NotificationCompat.Builder(this, "print_channel")
            .setContentTitle("Printing Service")
            .setContentText("Listening for print jobs...")
            .setSmallIcon(R.drawable.ic_launcher_background)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()

        startForeground(1, notification)
        // The first tick runs at once; later ticks follow 30,000 ms apart.
        handler.post(taskRunnable)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Repeat start requests do not re-run onCreate, so at most one polling loop exists per
        // service instance.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this, the runnable would keep firing on the main looper after the service is
        // gone.
        handler.removeCallbacks(taskRunnable)
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        stopSelf()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                "print_channel",
                "Printing Service",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
        }
    }
}
