/*
 * Tries InnertubeExtractor first, falling back to DirectExtractor on any failure.
 */
package com.meltavia.app

private suspend fun fetchVideoInfoWithFallback(url: String): VideoInfo {
    return try {
        InnertubeExtractor.fetch(url)
    } catch (e: Throwable) {
        DirectExtractor.fetch(url)
    }
}
