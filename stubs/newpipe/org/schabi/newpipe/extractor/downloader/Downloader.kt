// Stand-in for the NewPipe extractor library's HTTP interface (org.schabi.newpipe.extractor.downloader),
// which no registry serves here: only the members that the app and this stand-in call.
package org.schabi.newpipe.extractor.downloader

/** Does the HTTP for the extractor; the app hands its own one to NewPipe.init. */
abstract class Downloader {
    abstract fun execute(request: Request): Response
}

class Request(
    private val httpMethod: String,
    private val url: String,
    private val headers: Map<String, List<String>>,
    private val dataToSend: ByteArray?
) {
    fun httpMethod() = httpMethod
    fun url() = url
    fun headers() = headers
    fun dataToSend() = dataToSend
}

class Response(
    private val responseCode: Int,
    responseMessage: String,
    responseHeaders: Map<String, List<String>>,
    private val responseBody: String,
    latestUrl: String
) {
    fun responseCode() = responseCode
    fun responseBody() = responseBody
}
