package com.meltavia.app

import com.grack.nanojson.JsonObject
import com.grack.nanojson.JsonParser
import com.grack.nanojson.JsonWriter
import java.net.HttpURLConnection
import java.net.URL

/** YouTube ke Innertube player endpoint se, ANDROID client ban kar, streams nikalta hai. */
object InnertubeExtractor {

    fun fetch(videoUrl: String): VideoInfo {
        val videoId = DirectExtractor.extractVideoId(videoUrl)
            ?: throw Exception("Video ID nahi mili")
        val body = JsonWriter.string().`object`()
            .value("videoId", videoId)
            .`object`("context").`object`("client")
            .value("clientName", "ANDROID")
            .value("clientVersion", "19.09.37")
            .value("androidSdkVersion", 34)
            .value("hl", "en")
            .end().end().end().done()

        val root: JsonObject = JsonParser.`object`().from(post(PLAYER_URL, body))
        // Without streamingData the answer says why in playabilityStatus (e.g. LOGIN_REQUIRED).
        val streamingData = root.getObject("streamingData")
            ?: throw Exception("Player ne stream nahi di (" +
                root.getObject("playabilityStatus")?.getString("status") + ")")
        return DirectExtractor.parse(root, streamingData)
    }

    private fun post(url: String, json: String): String {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 30000
        conn.readTimeout = 30000
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("User-Agent", "com.google.android.youtube/19.09.37 (Linux; U; Android 14) gzip")
        conn.setRequestProperty("Content-Type", "application/json")
        try {
            conn.outputStream.use { it.write(json.toByteArray()) }
            // A non-2xx answer is read too; its JSON has no streamingData, so fetch fails there.
            val stream = if (conn.responseCode in 200..299) conn.inputStream else conn.errorStream
            return stream?.use { it.readBytes().toString(Charsets.UTF_8) } ?: "{}"
        } finally {
            conn.disconnect()
        }
    }

    private const val PLAYER_URL = "https://www.youtube.com/youtubei/v1/player"
}
