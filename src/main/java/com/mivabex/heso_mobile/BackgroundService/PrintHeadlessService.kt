/*
 * Describes the headless JS work that each start of this service runs: the task
 * "CheckPendingPrints" with an empty argument map, cut off after 5 seconds.
 */
package com.mivabex.heso_mobile.BackgroundService

import android.content.Intent
import com.facebook.react.HeadlessJsTaskService
import com.facebook.react.bridge.Arguments
import com.facebook.react.jstasks.HeadlessJsTaskConfig

class PrintHeadlessService : HeadlessJsTaskService() {
    override fun getTaskConfig(intent: Intent?): HeadlessJsTaskConfig? {
        val data = Arguments.createMap()
        return HeadlessJsTaskConfig(
            "CheckPendingPrints", // JS task name
            data,
            5000,  // Timeout in ms
            true   // Allow in foreground
        )
    }
}
