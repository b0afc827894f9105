/*
 * Sets up the NewPipe extractor once with the framework downloader and US English localization.
 */
package com.meltavia.app

import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.localization.Localization

/** NewPipe extractor init. One-time, thread-safe. */
object Pipe {

    @Volatile private var inited = false

    fun ensureInit() {
        // The volatile check skips locking after setup, and the second check inside the lock stops
        // two threads from both initializing.
        if (inited) return
        synchronized(this) {
            if (!inited) {
                NewPipe.init(FrameworkPipeDownloader(), Localization("en", "US"))
                inited = true
            }
        }
    }
}
