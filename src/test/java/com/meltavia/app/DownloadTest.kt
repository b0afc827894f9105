package com.meltavia.app

import android.widget.LinearLayout
import android.widget.TextView
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

class DownloadTest : AppTest() {

    /** Boots, pastes the link of a video with the given files, and waits for the card. */
    private fun fetched(vararg files: String) {
        video(ID, "Sea: waves!", *files)
        boot()
        clip(LINK)
        click(R.id.btnPaste)
        waitUntil { text(R.id.tvStatus) == "Ready! Format chunein aur DOWNLOAD dabayein ⬇" }
    }

    private fun download(chip: Int, name: String): File {
        click(chip)
        click(R.id.btnDownload)
        waitUntil { !activity.downloading }
        assertEquals("✓ Ho gaya! $name Downloads/SampleOwner mein save ho gayi", text(R.id.tvStatus))
        assertEquals(100, activity.ringProgress.progress)
        assertEquals("100%", text(R.id.tvPercent))
        val history = view(R.id.historyContainer) as LinearLayout
        assertEquals("✓ $name", (history.getChildAt(0) as TextView).text.toString())
        assertEquals("Download complete! 🎉", ShadowToast.getTextOfLatestToast())
        return saved(name)
    }

    private fun served(name: String) = File(videos, "$ID/$name").readBytes()

    @Test
    fun download360pSavesTheProgressiveFile() {
        fetched("360.mp4", "audio-128.m4a")
        assertArrayEquals(served("360.mp4"), download(R.id.btn360, "Sea waves_360p.mp4").readBytes())
    }

    @Test
    fun downloadAudioSavesTheBestBitrateStreamWithItsSuffix() {
        fetched("360.mp4", "audio-128.m4a", "audio-160.webm", "audio-48.m4a")
        assertArrayEquals(served("audio-160.webm"), download(R.id.btnAudio, "Sea waves_audio.webm").readBytes())
    }

    @Test
    fun download720pTakesTheProgressiveFileOrJoinsVideoAndAudio() {
        fetched("720.mp4", "720v.mp4", "audio-128.m4a")
        assertArrayEquals(served("720.mp4"), download(R.id.btn720, "Sea waves_720p.mp4").readBytes())

        File(videos, "$ID/720.mp4").delete()
        fetched("720v.mp4", "audio-128.m4a")
        assertArrayEquals(served("720v.mp4") + served("audio-128.m4a"), download(R.id.btn720, "Sea waves_720p.mp4").readBytes())
    }

    @Test
    fun download1080pJoinsTheFirstAudioAndFetchesFreshLinksOnceWhenExpired() {
        fetched("1080v.mp4", "audio-128.m4a", "audio-192.m4a")
        assertArrayEquals(served("1080v.mp4") + served("audio-128.m4a"), download(R.id.btn1080, "Sea waves_1080p.mp4").readBytes())

        youtube.expireLinks()
        // The fresh links' audio is the best-bitrate stream.
        assertArrayEquals(served("1080v.mp4") + served("audio-192.m4a"), download(R.id.btn1080, "Sea waves_1080p.mp4").readBytes())
        assertTrue(statuses.contains("Link purana ho gaya, naya link le rahe hain..."))
        assertEquals(2, youtube.requests.count { it == "POST /youtubei/v1/player ANDROID" })
    }

    @Test
    fun downloadErrorsGiveTheirMessages() {
        boot()
        click(R.id.btnDownload)
        assertEquals("Pehle link paste karein", ShadowToast.getTextOfLatestToast())

        fetched("360.mp4")
        click(R.id.btn1080)
        click(R.id.btnDownload)
        assertEquals("1080p nahi mila", ShadowToast.getTextOfLatestToast())

        click(R.id.btn360)
        youtube.expireLinks()
        view(R.id.btnDownload).performClick()
        click(R.id.btnDownload)
        assertEquals("Ek download pehle se chal rahi hai...", ShadowToast.getTextOfLatestToast())
        waitUntil { !activity.downloading }
        assertEquals("⚠ Download nahi hui: YouTube ne mana kar diya (HTTP 403)", text(R.id.tvStatus))
        assertTrue(File(activity.getExternalFilesDir(null), "debug_403.txt").readText().startsWith("HTTP 403\nBody: Link expired"))

        fetched("360.mp4")
        File(videos, "$ID/360.mp4").writeBytes(ByteArray(0))
        click(R.id.btnDownload)
        waitUntil { !activity.downloading }
        assertEquals("⚠ Download nahi hui: Khaali file mili", text(R.id.tvStatus))
    }
}
