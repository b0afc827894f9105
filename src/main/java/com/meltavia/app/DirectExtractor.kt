/*
 * Turns a YouTube link into a VideoInfo by scraping the watch page: fetch extracts the video ID,
 * downloads the page with fetchHtml, cuts the embedded player-response JSON out with
 * extractPlayerResponse and extractBalancedJson, and hands the parsed object to parse, which picks
 * stream URLs by quality label and audio bitrate. Each failing step throws an Exception instead of
 * returning a partial result.
 */
package com.meltavia.app

import com.grack.nanojson.JsonArray
import com.grack.nanojson.JsonObject
import com.grack.nanojson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL

object DirectExtractor {

    fun fetch(videoUrl: String): VideoInfo {
        // Any link shape that extractVideoId accepts is rebuilt into the same watch URL, so shorts
        // and youtu.be links fetch an ordinary watch page.
        val videoId = extractVideoId(videoUrl)
            ?: throw Exception("Video ID nahi mili")
        val watchUrl = "https://www.youtube.com/watch?v=$videoId"

        val html = fetchHtml(watchUrl)
        val jsonStr = extractPlayerResponse(html)
            ?: throw Exception("Video data nahi mila (YouTube ne block kiya?)")

        val root: JsonObject = JsonParser.`object`().from(jsonStr)
        val streamingData = root.getObject("streamingData")
            ?: throw Exception("Streaming data nahi mila")
        // The watch page path keeps no video-only 720p stream.
        return parse(root, streamingData).copy(videoOnly720 = null)
    }

    /** Reads a player response's videoDetails and streamingData; InnertubeExtractor shares it. */
    internal fun parse(root: JsonObject, streamingData: JsonObject): VideoInfo {
        val videoDetails = root.getObject("videoDetails")

        val title = videoDetails?.getString("title") ?: "video"
        val thumb = videoDetails?.getObject("thumbnail")?.getArray("thumbnails")
            ?.let { arr: JsonArray ->
                var best: String? = null
                // Because bestW starts at 0 and the test is strictly greater, entries with no
                // width never win and ties keep the earlier one: widths 120, 480, 480 pick the
                // first 480. With no winner, the elvis below yields an empty string.
                var bestW = 0
                for (i in 0 until arr.size) {
                    val t = arr.getObject(i)
                    val w = t.getInt("width", 0)
                    if (w > bestW) {
                        bestW = w
                        best = t.getString("url")
                    }
                }
                best
            } ?: ""

        // Each slot keeps the first matching URL in list order; null means that quality was not
        // found.
        var u360: String? = null
        var u720: String? = null
        var v1080: String? = null
        var v720: String? = null
        var aUrl: String? = null
        var aSuffix = "m4a"
        var a1080: String? = null

        // Progressive (video+audio) streams
        streamingData.getArray("formats")?.let { arr ->
            for (i in 0 until arr.size) {
                val f = arr.getObject(i)
                val url = f.getString("url") ?: continue
                val label = f.getString("qualityLabel") ?: ""
                // Labels match by substring, so "720p60" counts as 720, and entries without a url
                // are skipped before this point.
                if (label.contains("360") && u360 == null) u360 = url
                else if (label.contains("720") && u720 == null) u720 = url
            }
        }

        // Adaptive streams (separate video + audio)
        streamingData.getArray("adaptiveFormats")?.let { arr ->
            var bestAudio = -1
            for (i in 0 until arr.size) {
                val f = arr.getObject(i)
                val url = f.getString("url") ?: continue
                val mime = f.getString("mimeType") ?: ""
                if (mime.startsWith("video/")) {
                    val label = f.getString("qualityLabel") ?: ""
                    if (label.contains("1080") && v1080 == null) v1080 = url
                    else if (label.contains("720") && v720 == null) v720 = url
                } else if (mime.startsWith("audio/")) {
                    // audioFor1080 is simply the first audio entry, whatever its bitrate.
                    if (a1080 == null) a1080 = url
                    val b = f.getInt("bitrate", 0)
                    // Starting from -1, the first audio entry always wins, and later ones replace
                    // it only when strictly higher: bitrates 128000 (mp4) then 160000 (webm) leave
                    // aUrl on the webm entry with suffix webm, while a1080 stays on the mp4 one.
                    if (b > bestAudio) {
                        bestAudio = b
                        aUrl = url
                        aSuffix = if (mime.contains("webm")) "webm" else "m4a"
                    }
                }
            }
        }

        // Video-only streams do not count, so a response offering only v1080 or v720 still throws.
        if (u360 == null && u720 == null && aUrl == null)
            throw Exception("Is video se koi stream nahi mili")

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

    internal fun extractVideoId(url: String): String? {
        Regex("youtu\\.be/([A-Za-z0-9_-]{11})").find(url)?.let { return it.groupValues[1] }
        Regex("[?&]v=([A-Za-z0-9_-]{11})").find(url)?.let { return it.groupValues[1] }
        Regex("shorts/([A-Za-z0-9_-]{11})").find(url)?.let { return it.groupValues[1] }
        return null
    }

    private fun fetchHtml(url: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.instanceFollowRedirects = true
        conn.setRequestProperty(
            "User-Agent",
            "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
        )
        conn.setRequestProperty(
            "Accept",
            "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8"
        )
        conn.setRequestProperty("Accept-Language", "en-US,en;q=0.9")
        try {
            val code = conn.responseCode
            // Non-2xx responses read the error body instead of throwing, so the caller gets
            // whatever page came back (empty when there is no body) and fails later when no
            // player JSON is found.
            val stream = (if (code in 200..299) conn.inputStream else conn.errorStream) ?: return ""
            val bos = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var n: Int
            while (stream.read(buf).also { n = it } != -1) bos.write(buf, 0, n)
            stream.close()
            return bos.toString("UTF-8")
        } finally {
            conn.disconnect()
        }
    }

    /** HTML mein se `ytInitialPlayerResponse = {...}` JSON nikalo (balanced braces). */
    private fun extractPlayerResponse(html: String): String? {
        // Every match of one pattern is tried before the next pattern; each pattern ends on the
        // opening brace that indexOf then finds.
        val patterns = listOf(
            "ytInitialPlayerResponse\"\\s*:\\s*\\{",
            "ytInitialPlayerResponse\\s*=\\s*\\{",
            "playerResponse\"\\s*:\\s*\\{"
        )
        for (pat in patterns) {
            val regex = Regex(pat)
            var match = regex.find(html)
            while (match != null) {
                val start = html.indexOf('{', match.range.first)
                if (start != -1) {
                    val json = extractBalancedJson(html, start)
                    // A balanced object lacking streamingData is skipped and the search continues.
                    if (json != null && json.contains("\"streamingData\"")) return json
                }
                match = match.next()
            }
        }
        return null
    }

    private fun extractBalancedJson(html: String, start: Int): String? {
        // Braces count only outside strings, and a backslash in a string skips the next character,
        // so in {"a":"}"} the quoted brace is ignored and the whole object is returned; start must
        // point at '{'.
        var depth = 0
        var inStr = false
        var esc = false
        var i = start
        val len = html.length
        while (i < len) {
            val c = html[i]
            if (inStr) {
                if (esc) esc = false
                else if (c == '\\') esc = true
                else if (c == '"') inStr = false
            } else {
                when (c) {
                    '"' -> inStr = true
                    '{' -> depth++
                    '}' -> { depth--; if (depth == 0) return html.substring(start, i + 1) }
                }
            }
            // Past 5,000,000 characters without closing, or at the end of input, the scan gives
            // null.
            if (i - start > 5_000_000) return null // safety
            i++
        }
        return null
    }
}
