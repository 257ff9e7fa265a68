// Stand-in for React Native's HeadlessJsTaskService. With no JS to run, a started task is logged with the key,
// data and timeout that JS would get; acquireWakeLockNow holds a partial wake lock.
package com.facebook.react;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import com.facebook.react.jstasks.HeadlessJsTaskConfig;

public abstract class HeadlessJsTaskService extends Service {
    private static PowerManager.WakeLock wakeLock;

    protected HeadlessJsTaskConfig getTaskConfig(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HeadlessJsTaskConfig config = getTaskConfig(intent);
        if (config == null) return START_NOT_STICKY;
        Log.i("HeadlessJsTaskService", "Starting JS task \"" + config.getTaskKey() + "\" with data "
                + config.getData() + ", timeout " + config.getTimeout() + " ms, allowed in foreground: "
                + config.isAllowedInForeground());
        return START_REDELIVER_INTENT;
    }

    public static synchronized void acquireWakeLockNow(Context context) {
        if (wakeLock == null || !wakeLock.isHeld()) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, HeadlessJsTaskService.class.getCanonicalName());
            wakeLock.setReferenceCounted(false);
            // Nothing in this stub ever releases this lock, since no task runs; React Native's
            // service releases it when it is destroyed.
            wakeLock.acquire();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
