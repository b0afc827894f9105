package com.meltavia.app

/** Download fail ho gayi — status aur error message dikhao. */
internal suspend fun MainActivity.simpleDownloadFailed(e: Throwable) {
    // Resets the flag and ring so a retry can start cleanly.
    downloading = false
    ringProgress.progress = 0
    setStatus("Download fail ho gayi — dobara try karein")
    // Error message is cut to 80 characters to keep status short.
    tvStatus.text = "Download fail ho gayi — dobara try karein\n" +
        "[${e.javaClass.simpleName}: ${e.message?.take(80)}]"
}
