/*
 * Shows a saving message through the activity's status setter.
 */
package com.meltavia.app

internal suspend fun MainActivity.simpleDownloadSaving() {
    setStatus("Save ho raha hai... 💾")
}
