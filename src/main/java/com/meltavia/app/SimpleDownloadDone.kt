/*
 * Hands a finished simple download's file name to the shared completion handler.
 */
package com.meltavia.app

internal suspend fun MainActivity.simpleDownloadDone(name: String) {
    onDownloadDone(name)
}
