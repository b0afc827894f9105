/*
 * Holds a video's title, thumbnail and nullable stream URLs for each quality, with separate
 * video-only and audio entries.
 */
package com.meltavia.app

data class VideoInfo(
    val title: String,
    val thumbnailUrl: String,
    val url360: String?,
    val url720: String?,
    val videoOnly1080: String?,
    val audioFor1080: String?,
    val audioUrl: String?,
    val audioSuffix: String,
    val videoOnly720: String? = null
)
