/*
 * Turns reported byte counts into a whole percentage and posts it to the activity's progress ring
 * and percent label on the main thread.
 */
package com.meltavia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** (downloadedBytes, totalBytes) → ring + "%" */
internal class DownloadProgressListener(
    private val activity: MainActivity
) : (Long, Long) -> Unit {

    override fun invoke(done: Long, total: Long) {
        // A zero or unknown total skips the update and avoids dividing by zero.
        if (total <= 0) return
        // Example: 512 of 2048 bytes gives 25.
        val p = (100 * done / total).toInt().coerceIn(0, 100)
        activity.scope.launch(Dispatchers.Main) {
            activity.ringProgress.progress = p
            activity.tvPercent.text = "$p%"
        }
    }
}
