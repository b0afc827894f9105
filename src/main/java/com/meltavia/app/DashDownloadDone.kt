/*
 * Hands a finished DASH download's output name to the activity's shared completion handler.
 */
package com.meltavia.app

internal suspend fun MainActivity.dashDownloadDone(outName: String) {
    onDownloadDone(outName)
}
