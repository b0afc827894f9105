/*
 * Fetches video info by trying Innertube, Direct, then ExtractorHelper in that order, returning
 * the first success and showing on the main thread which one answered.
 */
package com.meltavia.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun MainActivity.fetchVideoInfo(url: String): VideoInfo {
    var lastErr = ""
    var usedBy = ""
    return try {
        usedBy = "Innertube"
        InnertubeExtractor.fetch(url)
    } catch (e: Throwable) {
        // Each failure message is cut to 50 characters, so the combined error stays short; a null
        // message is appended as the text null.
        lastErr = "Innertube: " + e.message?.take(50)
        try {
            usedBy = "Direct"
            DirectExtractor.fetch(url)
        } catch (e2: Throwable) {
            lastErr += " | Direct: " + e2.message?.take(50)
            try {
                usedBy = "NewPipe"
                ExtractorHelper.fetch(url)
            } catch (e3: Throwable) {
                throw Exception(lastErr + " | NewPipe: " + e3.message?.take(50))
            }
        }
    }.also {
        withContext(Dispatchers.Main) { setStatus("Ready! [$usedBy] Format chunein ⬇") }
    }
}
