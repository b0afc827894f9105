/*
 * Shows one percentage on both the progress ring and its text label.
 */
package com.meltavia.app

private fun MainActivity.applyDashPartProgress(p: Int) {
    ringProgress.progress = p
    tvPercent.text = "$p%"
}
