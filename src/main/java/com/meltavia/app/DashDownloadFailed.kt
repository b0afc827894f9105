/*
 * Clears the activity's downloading flag and progress ring after a failed DASH download, then
 * shows the error type and message, with a quality hint for HTTP 403.
 */
package com.meltavia.app

/** DASH download fail — status aur error message dikhao. */
internal suspend fun MainActivity.dashDownloadFailed(e: Throwable) {
    downloading = false
    ringProgress.progress = 0
    setStatus("Download fail ho gayi — dobara try karein")
    val hint = if (e is MainActivity.Http403Exception)
        "\nYouTube ne is quality ko rok diya hai — 360p try karein" else ""
    // Replaces the status text with the exception class and at most 80 message characters; a null
    // message prints as "null".
    tvStatus.text = "Download fail ho gayi — dobara try karein\n" +
        "[${e.javaClass.simpleName}: ${e.message?.take(80)}]$hint"
}
