/*
 * Obtains playable stream URLs for one video by loading its watch page in an off-screen,
 * script-enabled WebView and reading the player data the page leaves in a global variable. fetch
 * suspends the caller and builds the WebView on the main thread. It waits five seconds after the
 * first page-finished callback, then runs a script whose string result goes to parseJsResult,
 * which sorts progressive, adaptive video and audio URLs into a VideoInfo. A local finished flag
 * lets only the first of page-finished or load-error act, and each path that resumes after the
 * WebView exists also tries to destroy it.
 */
package com.meltavia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import com.grack.nanojson.JsonParser
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

// ═══════════════════════════════════════════════════════════
// WebView-based URL Extraction
// JavaScript enabled WebView se direct stream URLs nikalta hai
// ═══════════════════════════════════════════════════════════

object WebViewExtractor {

    /**
     * Fails at once, before any WebView is built, when no 11-character ID is found; otherwise the
     * watch URL is rebuilt from the ID alone, so other query parameters in videoUrl are dropped.
     */
    suspend fun fetch(context: Context, videoUrl: String): VideoInfo =
        suspendCancellableCoroutine { cont ->
            val videoId = extractVideoId(videoUrl)
                ?: return@suspendCancellableCoroutine cont.resumeWithException(Exception("Video ID nahi mili"))

            // WebView must be created and used on the main thread, while the coroutine may suspend
            // on any thread, so all setup is posted to the main looper.
            Handler(Looper.getMainLooper()).post {
                // Kept outside the try so the catch can destroy a WebView that was built before a
                // later setup step threw.
                var created: WebView? = null
                try {
                    val webView = WebView(context)
                    created = webView

                    webView.settings.apply {
                        javaScriptEnabled = true
                        domStorageEnabled = true
                        mediaPlaybackRequiresUserGesture = false
                        userAgentString = "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 " +
                                "(KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
                    }

                    // Read and written only from main-thread callbacks; once set, later
                    // onPageFinished or onReceivedError calls do nothing, so those callbacks
                    // cannot resume the continuation a second time.
                    var finished = false

                    webView.webViewClient = object : WebViewClient() {
                        override fun onPageFinished(view: WebView?, url: String?) {
                            if (finished) return
                            finished = true

                            // Page fully load hone tak wait
                            view?.postDelayed({
                                try {
                                    // The script returns either a JSON string with title,
                                    // pipe-joined thumbnail URLs and the raw streamingData, or the
                                    // marker NO_DATA, or ERROR: followed by the script error
                                    // message.
                                    view.evaluateJavascript("""
                                        (function(){
                                            try {
                                                var pr = window.ytInitialPlayerResponse;
                                                if (!pr || !pr.streamingData) return 'NO_DATA';
                                                return JSON.stringify({
                                                    title: (pr.videoDetails&&pr.videoDetails.title)||'video',
                                                    thumb: (pr.videoDetails&&pr.videoDetails.thumbnail&&pr.videoDetails.thumbnail.thumbnails||[]).map(function(t){return t.url;}).join('|'),
                                                    sd: pr.streamingData
                                                });
                                            } catch(e){ return 'ERROR:'+e.message; }
                                        })()
                                    """.trimIndent()) { result ->
                                        try {
                                            val info = parseJsResult(result)
                                            cont.resume(info)
                                        } catch (e: Throwable) {
                                            cont.resumeWithException(e)
                                        } finally {
                                            // Runs after both success and parse failure, so the
                                            // WebView is released only once the result has been
                                            // handed to the continuation.
                                            try { webView.destroy() } catch (_: Throwable) {}
                                        }
                                    }
                                } catch (e: Throwable) {
                                    try { webView.destroy() } catch (_: Throwable) {}
                                    cont.resumeWithException(e)
                                }
                            }, 5000) // 5 second wait after page load
                        }

                        override fun onReceivedError(
                            view: WebView?, errorCode: Int,
                            description: String?, failingUrl: String?
                        ) {
                            if (!finished) {
                                finished = true
                                try { webView.destroy() } catch (_: Throwable) {}
                                cont.resumeWithException(Exception("Page load nahi hui: $description"))
                            }
                        }
                    }

                    // The cancellation handler may run on any thread, so destruction is posted
                    // back to the main thread rather than done inline.
                    cont.invokeOnCancellation {
                        Handler(Looper.getMainLooper()).post {
                            try { webView.destroy() } catch (_: Throwable) {}
                        }
                    }

                    webView.loadUrl("https://www.youtube.com/watch?v=$videoId")

                } catch (e: Throwable) {
                    try { created?.destroy() } catch (_: Throwable) {}
                    cont.resumeWithException(e)
                }
            }
        }

    private fun parseJsResult(jsResult: String): VideoInfo {
        // JS string result mein quotes hote hain, unhe remove karo
        var cleaned = jsResult.trim()
        // evaluateJavascript hands back the JS return value JSON-encoded, so a returned string
        // arrives wrapped in quotes with escapes; it is decoded as one JSON string, so each escape
        // is undone exactly once.
        if (cleaned.startsWith("\"") && cleaned.endsWith("\""))
            // For example, a raw result of NO_DATA wrapped in quotes becomes plain NO_DATA here,
            // so the marker checks below can match.
            cleaned = JsonParser.any().from(cleaned) as String

        if (cleaned == "NO_DATA")
            throw Exception("Video data nahi mila (WebView)")
        if (cleaned.startsWith("ERROR:"))
            throw Exception(cleaned)

        val json = JsonParser.`object`().from(cleaned)
        val title = json.getString("title") ?: "video"
        // Thumbnail URLs arrive joined by '|' and the last one is kept, e.g. 'a|b|c' gives c; a
        // missing or empty value splits into one empty element, giving an empty string.
        val thumb = (json.getString("thumb") ?: "").split("|").lastOrNull() ?: ""

        // JS side streaming data "sd" key mein bhejta hai
        val sd = json.getObject("sd")
            ?: throw Exception("Streaming data nahi mila (WebView)")

        // u360 and u720 come from progressive formats, v1080 from adaptive video, a1080 is the
        // first audio entry regardless of bitrate, and aUrl is the highest-bitrate audio.
        var u360: String? = null
        var u720: String? = null
        var v1080: String? = null
        var a1080: String? = null
        var aUrl: String? = null
        var aSuffix = "m4a"

        sd.getArray("formats")?.let { arr ->
            for (i in 0 until arr.size) {
                val o = arr.getObject(i)
                // Entries without a plain url field are skipped in both loops.
                val url = o.getString("url") ?: continue
                val lbl = o.getString("qualityLabel") ?: ""
                when {
                    // A substring match, so labels such as 360p60 also count; only the first URL
                    // per quality is kept.
                    lbl.contains("360") && u360 == null -> u360 = url
                    lbl.contains("720") && u720 == null -> u720 = url
                }
            }
        }

        sd.getArray("adaptiveFormats")?.let { arr ->
            var bestBitrate = -1
            for (i in 0 until arr.size) {
                val o = arr.getObject(i)
                val url = o.getString("url") ?: continue
                val mime = o.getString("mimeType") ?: ""
                when {
                    mime.startsWith("video/") -> {
                        val lbl = o.getString("qualityLabel") ?: ""
                        if (lbl.contains("1080") && v1080 == null) v1080 = url
                    }
                    mime.startsWith("audio/") -> {
                        if (a1080 == null) a1080 = url
                        // A missing bitrate reads as 0, which still beats the starting -1, so the
                        // first audio entry is always taken; a later one replaces it only when
                        // strictly higher, e.g. bitrates 128000, 160000, 160000 pick the second
                        // entry.
                        val br = o.getInt("bitrate", 0)
                        if (br > bestBitrate) {
                            bestBitrate = br; aUrl = url
                            aSuffix = if (mime.contains("webm")) "webm" else "m4a"
                        }
                    }
                }
            }
        }

        // v1080 alone does not pass: a result with only 1080 video and no progressive or audio
        // stream fails here.
        if (u360 == null && u720 == null && aUrl == null)
            throw Exception("WebView se koi stream nahi mili")

        return VideoInfo(title, thumb, u360, u720, v1080, a1080, aUrl, aSuffix)
    }

    /**
     * Patterns are tried in order and exactly 11 ID characters after the marker are captured, e.g.
     * youtu.be/abcdefghijk?t=5 gives abcdefghijk; the v= form needs ? or & before it, and null
     * means no pattern matched.
     */
    private fun extractVideoId(url: String) =
        Regex("youtu\\.be/([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
            ?: Regex("[?&]v=([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
            ?: Regex("shorts/([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
            ?: Regex("embed/([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
}
