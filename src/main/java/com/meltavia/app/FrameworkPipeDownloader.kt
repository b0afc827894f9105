/*
 * Serves the NewPipe extractor's HTTP requests over HttpURLConnection. execute sets fixed
 * browser-like headers, adds the request's own headers, writes any POST body, then reads status,
 * headers and body into a Response. Each call opens and disconnects its own connection, so the
 * class holds no state.
 */
package com.meltavia.app

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.schabi.newpipe.extractor.downloader.Downloader
import org.schabi.newpipe.extractor.downloader.Request
import org.schabi.newpipe.extractor.downloader.Response

/**
 * NewPipe Extractor ko HTTP dene wala downloader — java.net.HttpURLConnection ke zariye.
 */
class FrameworkPipeDownloader : Downloader() {

    @Throws(IOException::class)
    override fun execute(request: Request): Response {
        val url = URL(request.url())
        val conn = (url.openConnection() as HttpURLConnection).apply {
            connectTimeout = 30000
            readTimeout = 30000
            instanceFollowRedirects = true
            // A null method falls back to GET.
            requestMethod = request.httpMethod() ?: "GET"
            setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
            setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
            setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            setRequestProperty("Sec-Fetch-Dest", "document")
            setRequestProperty("Sec-Fetch-Mode", "navigate")
            setRequestProperty("Sec-Fetch-Site", "none")
            setRequestProperty("Upgrade-Insecure-Requests", "1")
            // The request's User-Agent is dropped so the fixed one stays. Other headers are
            // appended with addRequestProperty, so a request Accept is sent alongside the default
            // rather than replacing it.
            for ((k, vals) in request.headers()) {
                for (v in vals) {
                    if (!k.equals("User-Agent", ignoreCase = true)) {
                        addRequestProperty(k, v)
                    }
                }
            }
            // This block must come last, because opening outputStream sends the headers. The
            // Content-Type set here replaces any value the request supplied, and a null body is
            // sent as zero bytes.
            if (request.httpMethod() == "POST") {
                doOutput = true
                val bytes = request.dataToSend() ?: ByteArray(0)
                setRequestProperty("Content-Type", "application/octet-stream")
                outputStream.use { it.write(bytes) }
            }
        }
        try {
            val code = conn.responseCode
            val msg = conn.responseMessage ?: ""
            val headers = mutableMapOf<String, List<String>>()
            for ((k, v) in conn.headerFields) {
                // HttpURLConnection reports the status line under a null key, which is skipped.
                if (k != null) headers[k] = v.toMutableList()
            }
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val bodyStr = if (stream != null) {
                val bos = ByteArrayOutputStream()
                val buf = ByteArray(8192)
                var n: Int
                while (stream.read(buf).also { n = it } != -1) bos.write(buf, 0, n)
                stream.close()
                bos.toString("UTF-8")
            } else ""
            // The final URL after redirects is returned, and error responses carry their error
            // body or an empty string.
            return Response(code, msg, headers, bodyStr, conn.url.toString())
        } finally {
            conn.disconnect()
        }
    }
}
