/*
 * Pins progress at 92% while video and audio are being joined.
 */
package com.meltavia.app

private fun MainActivity.startDashDownloadProgress92() {
    ringProgress.progress = 92
    tvPercent.text = "92%"
    setStatus("Video + Audio jor rahe hain... ⏳")
}
