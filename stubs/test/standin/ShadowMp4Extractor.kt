// Stand-in for the phone's MediaExtractor on a downloaded file (Robolectric's own one only knows
// tracks injected beforehand for an exact path). Named in robolectric.properties. A file has one
// track, typed from its MP4 handler box, and one sample: the file's bytes at time 0, a sync sample.
package standin

import android.media.MediaExtractor
import android.media.MediaFormat
import java.io.File
import java.nio.ByteBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(MediaExtractor::class)
class ShadowMp4Extractor {
    private var sample = ByteArray(0)
    private var mime: String? = null
    private var read = false

    @Implementation
    protected fun setDataSource(path: String) {
        sample = File(path).readBytes()
        // The handler type stands 12 bytes after "hdlr": version and flags, pre_defined, type.
        val text = String(sample, Charsets.ISO_8859_1)
        val at = text.indexOf("hdlr")
        mime = when (if (at < 0) "" else text.substring(at + 12).take(4)) {
            "vide" -> "video/avc"
            "soun" -> "audio/mp4a-latm"
            else -> null
        }
    }

    @Implementation
    protected fun getTrackCount() = if (mime == null) 0 else 1

    @Implementation
    protected fun getTrackFormat(index: Int) = MediaFormat().apply { setString(MediaFormat.KEY_MIME, mime) }

    @Implementation
    protected fun selectTrack(index: Int) {}

    /** Leaves the sample between the buffer's position and limit, as a device does. */
    @Implementation
    protected fun readSampleData(buffer: ByteBuffer, offset: Int): Int {
        if (read) return -1
        buffer.clear()
        buffer.position(offset)
        buffer.put(sample)
        buffer.flip()
        buffer.position(offset)
        return sample.size
    }

    @Implementation
    protected fun getSampleTime() = if (read) -1L else 0L

    @Implementation
    protected fun getSampleFlags() = if (read) 0 else MediaExtractor.SAMPLE_FLAG_SYNC

    @Implementation
    protected fun advance(): Boolean {
        read = true
        return false
    }
}
