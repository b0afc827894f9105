// Stand-in for YouTube (www.youtube.com and its media hosts), which can't be reached from here.
// It is reached through JVM settings only (an https proxy and a trust store), so the app's URLs
// stay as they are, and serves the videos of a folder: one subfolder per video id holding
// title.txt, thumb*.png|jpg, 360.mp4, 720.mp4 (progressive), 720v.mp4, 1080v.mp4 (video only),
// audio-<kbps>.m4a|webm and, optionally, refuse.txt (client names refused, one a line).
package standin

import com.grack.nanojson.JsonParser
import com.grack.nanojson.JsonWriter
import java.io.Closeable
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.imageio.ImageIO
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

class YouTubeStandIn(private val videos: File) : Closeable {
    private val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    private val base = "http://127.0.0.1:${server.localPort}"
    private val keyStore = File("target/youtube-standin.p12")

    /** Media links carry the generation they were handed out in; older ones have expired. */
    @Volatile private var generation = 0

    /** One line a request served: method, path, and the client for the player endpoint. */
    val requests = CopyOnWriteArrayList<String>()

    init {
        // The trust store is read once a JVM, so one certificate serves every server of a run.
        if (!keyStore.exists()) {
            keyStore.parentFile.mkdirs()
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            ProcessBuilder(keytool, "-genkeypair", "-alias", "youtube", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=www.youtube.com", "-ext", "SAN=dns:www.youtube.com",
                "-storetype", "PKCS12", "-keystore", keyStore.path, "-storepass", PASS, "-keypass", PASS)
                .inheritIO().start().waitFor()
        }
        System.setProperty("javax.net.ssl.trustStore", keyStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASS)
        System.setProperty("https.proxyHost", "127.0.0.1")
        System.setProperty("https.proxyPort", "${server.localPort}")
        thread(isDaemon = true) {
            while (true) {
                val socket = try { server.accept() } catch (_: Exception) { break }
                thread(isDaemon = true) { socket.use { serve(it) } }
            }
        }
    }

    /** Expires every media link handed out so far: they answer 403 from now on. */
    fun expireLinks() {
        generation++
    }

    override fun close() = server.close()

    private fun serve(socket: Socket) {
        var input = socket.getInputStream()
        var output = socket.getOutputStream()
        var head = readHead(input)
        if (head[0].startsWith("CONNECT ")) {
            output.write("HTTP/1.1 200 Connection established\r\n\r\n".toByteArray())
            // Built per connection, with whatever TLS provider is first at that moment.
            val keys = KeyStore.getInstance("PKCS12").apply { keyStore.inputStream().use { load(it, PASS.toCharArray()) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, PASS.toCharArray()) }
            val context = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
            val tls = context.socketFactory.createSocket(socket, "127.0.0.1", socket.port, true) as SSLSocket
            tls.useClientMode = false
            input = tls.inputStream
            output = tls.outputStream
            head = readHead(input)
        }
        val (method, target) = head[0].split(" ")
        val length = head.firstOrNull { it.startsWith("content-length:", true) }?.substringAfter(':')?.trim()?.toInt() ?: 0
        val body = String(input.readNBytes(length))
        val path = target.substringBefore('?')
        when {
            path == "/watch" -> {
                val id = target.substringAfter("v=").take(11)
                requests += "GET /watch WEB"
                send(output, 200, "text/html", "<html><script>var ytInitialPlayerResponse = ${player(id, "WEB")};</script></html>".toByteArray())
            }
            path == "/youtubei/v1/player" -> {
                val request = JsonParser.`object`().from(body)
                val client = request.getObject("context").getObject("client").getString("clientName")
                requests += "POST /youtubei/v1/player $client"
                send(output, 200, "application/json", player(request.getString("videoId"), client).toByteArray())
            }
            path.startsWith("/media/") || path.startsWith("/vi/") -> {
                // /media/<generation>/<id>/<file> expires; /vi/<id>/<file> (thumbnails) does not.
                val parts = path.split("/")
                val file = File(videos, parts.takeLast(2).joinToString("/"))
                requests += "GET $path"
                when {
                    parts[1] == "media" && parts[2].toInt() < generation ->
                        send(output, 403, "text/plain", "Link expired".toByteArray())
                    !file.isFile -> send(output, 404, "text/plain", "Not found".toByteArray())
                    else -> send(output, 200, "application/octet-stream", file.readBytes())
                }
            }
            else -> send(output, 404, "text/plain", "Not found".toByteArray())
        }
        output.flush()
    }

    /** The player answer for a video as the given client sees it, from what its folder holds. */
    private fun player(id: String, client: String): String {
        val dir = File(videos, id)
        val json = JsonWriter.string().`object`()
        val refused = File(dir, "refuse.txt").takeIf { it.isFile }?.readLines()?.map { it.trim() }.orEmpty()
        if (id.length != 11 || !File(dir, "title.txt").isFile) {
            return json.`object`("playabilityStatus").value("status", "ERROR").value("reason", "Video unavailable")
                .end().end().done()
        }
        if (client in refused) {
            return json.`object`("playabilityStatus").value("status", "LOGIN_REQUIRED")
                .value("reason", "Sign in to confirm you're not a bot").end().end().done()
        }
        val files = dir.listFiles()!!.map { it.name }.sorted()
        json.`object`("playabilityStatus").value("status", "OK").end()
        json.`object`("videoDetails").value("videoId", id).value("title", File(dir, "title.txt").readText().trim())
            .`object`("thumbnail").array("thumbnails")
        for (name in files.filter { Regex("thumb.*\\.(png|jpg)").matches(it) }) {
            val image = ImageIO.read(File(dir, name))
            json.`object`().value("url", "$base/vi/$id/$name").value("width", image.width)
                .value("height", image.height).end()
        }
        json.end().end().end()
        val link = { name: String -> "$base/media/$generation/$id/$name" }
        json.`object`("streamingData").array("formats")
        for (q in listOf("360", "720").filter { "$it.mp4" in files }) {
            json.`object`().value("url", link("$q.mp4")).value("qualityLabel", "${q}p")
                .value("mimeType", "video/mp4; codecs=\"avc1.42001E, mp4a.40.2\"").value("bitrate", q.toInt() * 1000).end()
        }
        json.end().array("adaptiveFormats")
        for (q in listOf("720", "1080").filter { "${it}v.mp4" in files }) {
            json.`object`().value("url", link("${q}v.mp4")).value("qualityLabel", "${q}p")
                .value("mimeType", "video/mp4; codecs=\"avc1.640028\"").value("bitrate", q.toInt() * 2000).end()
        }
        for (name in files) {
            val audio = Regex("audio-(\\d+)\\.(m4a|webm)").matchEntire(name) ?: continue
            val mime = if (audio.groupValues[2] == "webm") "audio/webm; codecs=\"opus\"" else "audio/mp4; codecs=\"mp4a.40.2\""
            json.`object`().value("url", link(name)).value("mimeType", mime)
                .value("bitrate", audio.groupValues[1].toInt() * 1000).end()
        }
        return json.end().end().end().done()
    }

    private fun readHead(input: InputStream): List<String> {
        val lines = mutableListOf<String>()
        val line = StringBuilder()
        while (true) {
            val c = input.read()
            if (c == -1) break
            if (c == '\n'.code) {
                if (line.isEmpty()) break
                lines += line.toString()
                line.clear()
            } else if (c != '\r'.code) line.append(c.toChar())
        }
        return lines
    }

    private fun send(out: OutputStream, code: Int, type: String, body: ByteArray) {
        out.write(("HTTP/1.1 $code ${if (code == 200) "OK" else "Error"}\r\nContent-Type: $type\r\n" +
            "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray())
        out.write(body)
    }

    private companion object {
        const val PASS = "standin"
    }
}
