/*
 * Resets progress to 0% and shows a retry-with-fresh-link status.
 */
package com.meltavia.app

private fun MainActivity.startDashDownloadRetryStatus() {
    setStatus("Dobara koshish ho rahi hai (taaza link)... 🔄")
    tvPercent.text = "0%"
    ringProgress.progress = 0
}
