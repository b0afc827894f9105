// The start: plays the phone's part. Boots MainActivity in Robolectric with the YouTube and
// MediaStore stand-ins, taps the views named and prints what the screen shows after each step.
// mvn -B test -Dtest=Phone -Dvideos=DIR -Dout=DIR -Dshare=TEXT -Dclip=TEXT -Dtaps=ID,ID,...
package standin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.meltavia.app.MainActivity
import com.meltavia.app.R
import java.io.File
import kotlinx.coroutines.Job
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Phone {

    @Test
    fun start() {
        val out = File(System.getProperty("out", "target/phone")).apply { mkdirs() }
        YouTubeStandIn(File(System.getProperty("videos", "examples/videos"))).use {
            DownloadsProvider.folder = out
            Robolectric.setupContentProvider(DownloadsProvider::class.java, "media")
            val share = System.getProperty("share")
            val intent = if (share == null) Intent(Intent.ACTION_MAIN)
                else Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share)
            val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
            System.getProperty("clip")?.let {
                val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("link", it))
            }
            show(activity, "start")
            for (tap in System.getProperty("taps", "").split(",").filter { it.isNotBlank() }) {
                activity.findViewById<View>(activity.resources.getIdentifier(tap.trim(), "id", activity.packageName)).performClick()
                show(activity, "tap $tap")
            }
            println("== files saved under $out")
            out.walk().filter { it.isFile && it.name != "screen.png" }.forEach { println("${it.relativeTo(out)}  ${it.length()} bytes") }
            val screen = activity.window.decorView
            val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
            screen.draw(Canvas(bitmap))
            File(out, "screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    /** Waits until no work of the app's runs (a minute at most), then prints the screen. */
    private fun show(activity: MainActivity, step: String) {
        val end = System.currentTimeMillis() + 60_000
        do {
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        } while ((activity.downloading || activity.scope.coroutineContext[Job]!!.children.any()) &&
            System.currentTimeMillis() < end)
        fun text(id: Int) = activity.findViewById<TextView>(id).text
        val history = activity.findViewById<LinearLayout>(R.id.historyContainer)
        println("== after $step")
        println("status: ${text(R.id.tvStatus)}")
        println("title:  ${text(R.id.tvTitle)}")
        println("meta:   ${text(R.id.tvMeta)}")
        println("ring:   ${text(R.id.tvPercent)}")
        println("format: ${text(R.id.tvFormatHint)}")
        for (i in 0 until history.childCount) println("history: ${(history.getChildAt(i) as TextView).text}")
        println("toast:  ${ShadowToast.getTextOfLatestToast()}")
        shadowOf(activity).nextStartedActivity?.let { println("started: ${it.action} ${it.dataString}") }
    }
}
