package com.meltavia.app

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowToast

class LinkTest : AppTest() {

    private fun share(text: String) = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)

    private fun assertCard(title: String, meta: String) {
        waitUntil { text(R.id.tvStatus) == "Ready! Format chunein aur DOWNLOAD dabayein ⬇" }
        assertEquals(View.VISIBLE, view(R.id.cardInfo).visibility)
        assertEquals(title, text(R.id.tvTitle))
        assertEquals(meta, text(R.id.tvMeta))
    }

    @Test
    fun pasteFetchesTheLinkAndShowsTheCard() {
        // No 720.mp4: the 720p entry comes from the video-only 720p stream.
        video(ID, "Sea waves", "360.mp4", "720v.mp4", "1080v.mp4", "audio-128.m4a")
        boot()
        clip("  $LINK  ")
        click(R.id.btnPaste)
        assertEquals(LINK, text(R.id.etLink))
        assertCard("Sea waves", "360p ✓  720p ✓  1080p ✓  Audio ✓")
        assertTrue(statuses.contains("Ready! [Innertube] Format chunein ⬇"))
        waitUntil { activity.ivThumb.drawable is BitmapDrawable }
        assertEquals(320, (activity.ivThumb.drawable as BitmapDrawable).bitmap.width)
    }

    @Test
    fun aSharedLinkIsFetchedAtStartAndOnTheRunningScreen() {
        video(ID, "First", "360.mp4", "audio-128.m4a")
        video("ZyXwVuTsR-2", "Second", "720.mp4", "audio-128.m4a")
        val controller = Robolectric.buildActivity(MainActivity::class.java, share("Dekho $LINK")).setup()
        activity = controller.get()
        assertCard("First", "360p ✓  Audio ✓")
        controller.newIntent(share("https://www.youtube.com/watch?v=ZyXwVuTsR-2&t=1"))
        assertEquals("https://www.youtube.com/watch?v=ZyXwVuTsR-2&t=1", text(R.id.etLink))
        assertCard("Second", "720p ✓  Audio ✓")
    }

    @Test
    fun eachExtractorAnswersInTurnAndAllFailingHidesTheCard() {
        boot()
        for ((refused, answered) in listOf("ANDROID" to "Direct", "ANDROID,WEB" to "NewPipe")) {
            video(ID, "Video $answered", "360.mp4", "audio-128.m4a", refuse = refused)
            statuses.clear()
            youtube.requests.clear()
            clip(LINK)
            click(R.id.btnPaste)
            assertCard("Video $answered", "360p ✓  Audio ✓")
            assertTrue(statuses.contains("Ready! [$answered] Format chunein ⬇"))
        }
        assertEquals(listOf("POST /youtubei/v1/player ANDROID", "GET /watch WEB", "POST /youtubei/v1/player IOS"),
            youtube.requests.filter { !it.startsWith("GET /vi/") })

        for (link in listOf(LINK, "https://youtu.be/Unknown_Id1")) {
            video(ID, "Refused", "360.mp4", refuse = "ANDROID,WEB,IOS")
            val errorFile = File(activity.getExternalFilesDir(null), "extract_error.txt").apply { delete() }
            clip(link)
            click(R.id.btnPaste)
            waitUntil { text(R.id.tvStatus).startsWith("Link samajh nahi aaya") }
            assertEquals(View.GONE, view(R.id.cardInfo).visibility)
            assertTrue(text(R.id.tvStatus).startsWith("Link samajh nahi aaya (Innertube: "))
            val error = errorFile.readText()
            assertTrue(error, error.contains("Innertube: ") && error.contains(" | Direct: ") && error.contains(" | NewPipe: "))
        }
    }

    @Test
    fun anEmptyClipboardOrATextThatIsNoLinkToasts() {
        boot()
        clip(null)
        click(R.id.btnPaste)
        assertEquals("Clipboard khaali hai — pehle link copy karein", ShadowToast.getTextOfLatestToast())
        clip("koi link nahi")
        click(R.id.btnPaste)
        assertEquals("Pehle sahi video link paste karein", ShadowToast.getTextOfLatestToast())
    }
}
