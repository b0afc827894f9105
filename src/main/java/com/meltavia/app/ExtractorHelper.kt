/*
 * Builds the same VideoInfo as DirectExtractor, but through the NewPipe extractor. Pipe.ensureInit
 * runs first, then a stream extractor for the URL fetches its page, and its video and audio stream
 * lists are sorted into the quality slots.
 */
package com.meltavia.app

import org.schabi.newpipe.extractor.NewPipe

object ExtractorHelper {

    fun fetch(url: String): VideoInfo {
        Pipe.ensureInit()
        val service = NewPipe.getService(0)
        val lh = service.streamLHFactory.fromUrl(url)
        val ex = service.getStreamExtractor(lh)
        ex.fetchPage()

        val title = ex.name ?: "video"
        val thumb = try {
            ex.thumbnails.maxByOrNull { it.height }?.url ?: ""
        } catch (e: Exception) { "" }

        var u360: String? = null
        var u720: String? = null
        var v720: String? = null
        var v1080: String? = null

        // The first stream per slot wins: video-only streams fill the 1080 and 720 slots and muxed
        // ones fill the 360 and 720 slots, matched by substring of the resolution.
        for (vs in ex.videoStreams) {
            val res = vs.resolution ?: ""
            if (vs.isVideoOnly) {
                if (res.contains("1080") && v1080 == null) v1080 = vs.content
                else if (res.contains("720") && v720 == null) v720 = vs.content
            } else {
                if (res.contains("360") && u360 == null) u360 = vs.content
                else if (res.contains("720") && u720 == null) u720 = vs.content
            }
        }

        var a1080: String? = null
        var aUrl: String? = null
        var aSuffix = "m4a"
        var best = -1
        for (a in ex.audioStreams) {
            // a1080 takes the first audio stream, while aUrl takes the highest bitrate, with ties
            // keeping the earlier one.
            if (a1080 == null) a1080 = a.content
            if (a.bitrate > best) {
                best = a.bitrate
                aUrl = a.content
                aSuffix = a.format?.suffix ?: "m4a"
            }
        }

        // Unlike DirectExtractor.parse, video-only streams alone are enough to return a result.
        if (u360 == null && u720 == null && v720 == null && v1080 == null && aUrl == null)
            throw Exception("Is link se koi stream nahi mili")

        return VideoInfo(
            title = title,
            thumbnailUrl = thumb,
            url360 = u360,
            url720 = u720,
            videoOnly1080 = v1080,
            audioFor1080 = a1080,
            audioUrl = aUrl,
            audioSuffix = aSuffix,
            videoOnly720 = v720
        )
    }
}
