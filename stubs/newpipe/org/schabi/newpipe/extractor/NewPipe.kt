// Stand-in for the NewPipe extractor library (org.schabi.newpipe.extractor), which no registry
// serves here: only the members that the app calls. Service 0 is YouTube; its stream extractor
// POSTs the video id to the player endpoint as client IOS, through the Downloader given to init.
package org.schabi.newpipe.extractor

import com.grack.nanojson.JsonObject
import com.grack.nanojson.JsonParser
import com.grack.nanojson.JsonWriter
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.localization.Localization

object NewPipe {
    private lateinit var downloader: Downloader
    private lateinit var localization: Localization

    fun init(d: Downloader, l: Localization) {
        downloader = d
        localization = l
    }

    fun getService(serviceId: Int): StreamingService =
        if (serviceId == 0) StreamingService(downloader, localization)
        else throw ExtractionException("No service with id $serviceId")
}

class ExtractionException(message: String) : Exception(message)

/** YouTube, the only service here. */
class StreamingService(private val downloader: Downloader, private val localization: Localization) {
    val streamLHFactory = LinkHandlerFactory()

    fun getStreamExtractor(linkHandler: LinkHandler) = StreamExtractor(linkHandler, downloader, localization)
}

class LinkHandler(val url: String, val id: String)

class LinkHandlerFactory {
    fun fromUrl(url: String): LinkHandler {
        val id = Regex("(?:youtu\\.be/|[?&]v=|shorts/|embed/)([A-Za-z0-9_-]{11})").find(url)?.groupValues?.get(1)
            ?: throw ExtractionException("Not a YouTube video link: $url")
        return LinkHandler(url, id)
    }
}

class Image(val url: String, val height: Int, val width: Int)

class VideoStream(val content: String, val resolution: String?, val isVideoOnly: Boolean)

class AudioStream(val content: String, val bitrate: Int, val format: MediaFormat?)

enum class MediaFormat(val suffix: String) { M4A("m4a"), WEBMA("webm") }

class StreamExtractor(
    private val linkHandler: LinkHandler,
    private val downloader: Downloader,
    private val localization: Localization
) {
    var name: String? = null
        private set
    var thumbnails = listOf<Image>()
        private set
    var videoStreams = listOf<VideoStream>()
        private set
    var audioStreams = listOf<AudioStream>()
        private set

    fun fetchPage() {
        val body = JsonWriter.string().`object`()
            .value("videoId", linkHandler.id)
            .`object`("context").`object`("client")
            .value("clientName", "IOS")
            .value("clientVersion", "19.09.3")
            .value("hl", localization.languageCode)
            .value("gl", localization.countryCode)
            .end().end().end().done()
        val response = downloader.execute(Request("POST", "https://www.youtube.com/youtubei/v1/player",
            mapOf("Content-Type" to listOf("application/json")), body.toByteArray()))
        val root = JsonParser.`object`().from(response.responseBody())
        val status = root.getObject("playabilityStatus")
        val data = root.getObject("streamingData")
            ?: throw ExtractionException("${status?.getString("status")}: ${status?.getString("reason")}")
        val details = root.getObject("videoDetails")

        name = details?.getString("title")
        thumbnails = objects(details?.getObject("thumbnail"), "thumbnails")
            .map { Image(it.getString("url"), it.getInt("height"), it.getInt("width")) }
        val adaptive = objects(data, "adaptiveFormats")
        videoStreams = objects(data, "formats").map { VideoStream(it.getString("url"), it.getString("qualityLabel"), false) } +
            adaptive.filter { it.getString("mimeType", "").startsWith("video/") }
                .map { VideoStream(it.getString("url"), it.getString("qualityLabel"), true) }
        audioStreams = adaptive.filter { it.getString("mimeType", "").startsWith("audio/") }.map {
            val mime = it.getString("mimeType")
            AudioStream(it.getString("url"), it.getInt("bitrate"),
                if (mime.contains("webm")) MediaFormat.WEBMA else if (mime.contains("mp4")) MediaFormat.M4A else null)
        }
        if (videoStreams.isEmpty() && audioStreams.isEmpty()) throw ExtractionException("No streams in the answer")
    }

    private fun objects(parent: JsonObject?, key: String): List<JsonObject> =
        parent?.getArray(key)?.filterIsInstance<JsonObject>() ?: listOf()
}
