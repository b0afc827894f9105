/*
 * Downloads a thumbnail and shows it in ivThumb, swallowing every failure.
 */
package com.meltavia.app

import android.graphics.BitmapFactory
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun MainActivity.loadThumbnail(url: String) {
    try {
        val conn = URL(url).openConnection()
        // Ten-second connect and read limits stop a stalled host from hanging the coroutine.
        conn.connectTimeout = 10_000
        conn.readTimeout = 10_000
        conn.getInputStream().use { input ->
            val bmp = BitmapFactory.decodeStream(input)
            withContext(Dispatchers.Main) {
                // A null bitmap means undecodable data, so the view stays unchanged.
                if (bmp != null) ivThumb.setImageBitmap(bmp)
            }
        }
    } catch (e: Throwable) {
        // Thumbnail fail — ignore silently
    }
}
