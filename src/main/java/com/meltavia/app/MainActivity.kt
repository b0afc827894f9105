/*
 * Lets a user paste or share a video link, resolves its available streams, and downloads the
 * chosen format into the public Downloads/SampleOwner folder. A link reaches etLink from a share
 * intent or the clipboard. fetchLink resolves it through fetchVideoInfo off the main thread and
 * keeps the result in info and infoLink. onDownloadClicked then starts either a single-file
 * download or a two-part DASH download. The DASH path fetches video and audio into cacheDir,
 * re-resolves the link once on HTTP 403, and muxes the two parts with MediaMuxer. Both paths copy
 * their result out through saveToDownloads and finish in onDownloadDone, all inside one
 * main-thread scope that onDestroy cancels.
 */
package com.meltavia.app

import android.app.Activity
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : Activity() {

    lateinit var ringProgress: ProgressBar
    lateinit var tvPercent: TextView
    lateinit var tvStatus: TextView

    private lateinit var etLink: EditText
    private lateinit var cardInfo: LinearLayout
    lateinit var ivThumb: ImageView
    private lateinit var tvTitle: TextView
    private lateinit var tvMeta: TextView
    private lateinit var btn1080: Button
    private lateinit var btn720: Button
    private lateinit var btn360: Button
    private lateinit var btnAudio: Button
    private lateinit var tvFormatHint: TextView
    private lateinit var tvFree: TextView
    private lateinit var historyContainer: LinearLayout

    /**
     * Holds one of the four FORMAT_ constants; onDownloadClicked branches on it and
     * updateFormatHint mirrors it in the hint text.
     */
    private var selectedFormat = FORMAT_360
    /**
     * Stays null until a fetch succeeds and is reset to null when a fetch fails, so
     * onDownloadClicked refuses to start without a resolved link.
     */
    private var info: VideoInfo? = null
    /**
     * startDashDownload reads this when a download begins, so a 403 retry re-resolves this link
     * and not whatever text is in etLink by then.
     */
    private var infoLink = ""   // the link that gave info
    /**
     * Stops overlapping downloads; it is set when a download starts and cleared only in
     * onDownloadDone or in a download's catch block.
     */
    @Volatile var downloading = false

    // Referer sent with every download request
    private var downloadReferer = "https://www.youtube.com/"

    /**
     * SupervisorJob keeps one failing child, such as a thumbnail load, from cancelling the others;
     * plain launch calls run on the main thread, so they can touch views directly.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        ringProgress = findViewById(R.id.ringProgress)
        tvPercent = findViewById(R.id.tvPercent)
        tvStatus = findViewById(R.id.tvStatus)
        etLink = findViewById(R.id.etLink)
        cardInfo = findViewById(R.id.cardInfo)
        ivThumb = findViewById(R.id.ivThumb)
        tvTitle = findViewById(R.id.tvTitle)
        tvMeta = findViewById(R.id.tvMeta)
        btn360 = findViewById(R.id.btn360)
        btnAudio = findViewById(R.id.btnAudio)
        btn1080 = findViewById(R.id.btn1080)
        btn720 = findViewById(R.id.btn720)
        tvFormatHint = findViewById(R.id.tvFormatHint)
        tvFree = findViewById(R.id.tvQuota)
        historyContainer = findViewById(R.id.historyContainer)

        // The full list is passed so that selectFormat can reset every chip before it highlights
        // the chosen one.
        val formatButtons = listOf(btn1080, btn720, btn360, btnAudio)
        btn1080.setOnClickListener { selectFormat(formatButtons, FORMAT_1080) }
        btn720.setOnClickListener { selectFormat(formatButtons, FORMAT_720) }
        btn360.setOnClickListener { selectFormat(formatButtons, FORMAT_360) }
        btnAudio.setOnClickListener { selectFormat(formatButtons, FORMAT_AUDIO) }

        findViewById<Button>(R.id.btnPaste).setOnClickListener { pasteAndFetch() }
        findViewById<Button>(R.id.btnDownload).setOnClickListener { onDownloadClicked() }
        findViewById<Button>(R.id.btnWhatsapp).setOnClickListener { openWhatsApp() }

        tvFree.text = "💯 100% Muft • Unlimited downloads!"

        updateFormatHint()
        // Handles the launching intent, so a link shared into the app as it starts is fetched at
        // once; onNewIntent covers shares that reach a running instance.
        handleIntent(intent)
        askNotificationPermission()
    }

    /**
     * Resets every chip first and then highlights one, because doing it the other way round would
     * wipe the highlight.
     */
    private fun selectFormat(all: List<Button>, fmt: String) {
        selectedFormat = fmt
        all.forEach {
            it.setBackgroundResource(R.drawable.chip_bg)
            it.setTextColor(0xFF1A1A2E.toInt())
        }
        val sel = when (fmt) {
            FORMAT_1080 -> btn1080
            FORMAT_720 -> btn720
            FORMAT_AUDIO -> btnAudio
            else -> btn360
        }
        sel.setBackgroundResource(R.drawable.chip_selected)
        sel.setTextColor(0xFFFFFFFF.toInt())
        updateFormatHint()
    }

    /**
     * The new intent goes straight to handleIntent; getIntent() keeps returning the intent that
     * first launched the activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            val text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT)?.toString().orEmpty()
            val url = text.split(Regex("\\s+")).firstOrNull { it.startsWith("http") }
            if (url != null) {
                etLink.setText(url)
                fetchLink()
            }
        }
    }

    private fun pasteAndFetch() {
        val cm = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Only the first clip item is read, coerced to text and trimmed; an empty clipboard gives
        // null, which the isNullOrEmpty check catches.
        val text = cm.primaryClip?.getItemAt(0)?.coerceToText(this)?.toString()?.trim()
        if (text.isNullOrEmpty()) {
            toast("Clipboard khaali hai — pehle link copy karein")
            return
        }
        etLink.setText(text)
        fetchLink()
    }

    private fun fetchLink() {
        val url = etLink.text?.toString()?.trim() ?: ""
        // A plain prefix check, so both http and https links pass.
        if (url.isEmpty() || !url.startsWith("http")) {
            toast("Pehle sahi video link paste karein")
            return
        }
        // The Referer is reset on every new fetch, before any download that uses it can start.
        downloadReferer = "https://www.youtube.com/"
        setStatus("Link check ho raha hai...")
        ringProgress.progress = 0
        tvPercent.text = "0%"

        // Runs on the main thread; only fetchVideoInfo moves to IO, so every line after the
        // withContext can update views directly.
        scope.launch {
            try {
                val vi = withContext(Dispatchers.IO) {
                    fetchVideoInfo(url)
                }
                info = vi
                infoLink = url
                cardInfo.visibility = View.VISIBLE
                tvTitle.text = vi.title
                if (vi.thumbnailUrl.isNotEmpty()) loadThumbnail(vi.thumbnailUrl)

                // 720p counts as available when either a progressive or a video-only stream
                // exists, matching the two 720p paths in onDownloadClicked; Audio is appended no
                // matter what audioUrl holds.
                val parts = buildString {
                    if (vi.url360 != null) append("360p ✓  ")
                    if (vi.url720 != null || vi.videoOnly720 != null) append("720p ✓  ")
                    if (vi.videoOnly1080 != null) append("1080p ✓  ")
                    append("Audio ✓")
                }
                tvMeta.text = parts
                setStatus("Ready! Format chunein aur DOWNLOAD dabayein ⬇")
            } catch (e: Throwable) {
                info = null
                cardInfo.visibility = View.GONE
                tvStatus.text = "⚠ [${e.javaClass.simpleName}] ${e.message?.take(100) ?: "info nahi mili"}"
                // Write the error detail to a file in the app's external files dir
                try {
                    // Each failure overwrites the file with the exception class, its message and
                    // the first 15 stack frames.
                    val f = File(getExternalFilesDir(null), "extract_error.txt")
                    f.writeText("${e::class.java.name}: ${e.message}\n" +
                        e.stackTrace.take(15).joinToString("\n"))
                } catch (_: Throwable) {}
                setStatus("Link samajh nahi aaya (${e.message?.take(70)}) — YouTube link try karein")
            }
        }
    }

    private fun loadThumbnail(url: String) {
        // The thumbnail is fetched and decoded on IO and only the view update moves to main; any
        // failure is swallowed, so the previous image stays.
        scope.launch(Dispatchers.IO) {
            try {
                val bmp = URL(url).openStream().use { BitmapFactory.decodeStream(it) }
                withContext(Dispatchers.Main) { ivThumb.setImageBitmap(bmp) }
            } catch (_: Throwable) {}
        }
    }

    /**
     * The else branch covers FORMAT_AUDIO.
     */
    private fun updateFormatHint() {
        tvFormatHint.text = when (selectedFormat) {
            FORMAT_360 -> "✓ 360p — bilkul muft!"
            FORMAT_720 -> "✓ 720p HD — bilkul muft!"
            FORMAT_1080 -> "✓ 1080p Full HD — bilkul muft!"
            else -> "🎵 Audio (MP3) — bilkul muft aur unlimited!"
        }
    }

    private fun onDownloadClicked() {
        if (downloading) {
            toast("Ek download pehle se chal rahi hai..."); return
        }
        // run lets the toast show and then return from onDownloadClicked when nothing has been
        // fetched yet.
        val inf = info ?: run { toast("Pehle link paste karein"); return }

        when (selectedFormat) {
            FORMAT_360 -> {
                // return toast(...) compiles because toast returns Unit, the same type as this
                // function.
                val u = inf.url360 ?: return toast("360p nahi mila")
                startSimpleDownload(u, fileName(inf.title, "360p", "mp4"))
            }
            FORMAT_720 -> {
                // A progressive 720p stream is preferred; the DASH path is used only when it is
                // missing and both a video-only stream and audio exist.
                if (inf.url720 != null) {
                    startSimpleDownload(inf.url720, fileName(inf.title, "720p", "mp4"))
                } else {
                    val v = inf.videoOnly720 ?: return toast("720p nahi mila")
                    val a = inf.audioUrl ?: return toast("Audio nahi mila")
                    startDashDownload(inf, v, a, FORMAT_720)
                }
            }
            FORMAT_1080 -> {
                val v = inf.videoOnly1080 ?: return toast("1080p nahi mila")
                // Uses the audio matched to 1080p if present, and otherwise the general audio URL.
                val a = inf.audioFor1080 ?: inf.audioUrl ?: return toast("Audio nahi mila")
                startDashDownload(inf, v, a, FORMAT_1080)
            }
            FORMAT_AUDIO -> {
                val u = inf.audioUrl ?: return toast("Audio nahi mila")
                // audioSuffix supplies the extension, and saveToDownloads later picks the MIME
                // type from it.
                startSimpleDownload(u, fileName(inf.title, "audio", inf.audioSuffix))
            }
        }
    }

    // ---- single-file download (progressive, audio-only) ----
    private fun startSimpleDownload(url: String, name: String) {
        // Set on the main thread before the coroutine launches, so a quick second tap is already
        // rejected.
        downloading = true
        setStatus("Download shuru ho rahi hai...")
        ringProgress.progress = 0
        tvPercent.text = "0%"

        scope.launch(Dispatchers.IO) {
            // A millisecond timestamp in the name keeps temp files from different downloads apart.
            val tmp = File(cacheDir, "dl_${System.currentTimeMillis()}.tmp")
            try {
                downloadUrlToFile(url, tmp) { done, total ->
                    val pct = if (total > 0) (done * 100 / total).toInt() else 0
                    // Each chunk read posts one small main-thread update, since this callback runs
                    // on the IO thread.
                    scope.launch(Dispatchers.Main) {
                        ringProgress.progress = pct
                        tvPercent.text = "$pct%"
                    }
                }
                withContext(Dispatchers.Main) { setStatus("Save ho rahi hai...") }
                // The copy runs on IO, and the temp file is removed only after it has gone
                // through.
                saveToDownloads(tmp, name)
                tmp.delete()
                withContext(Dispatchers.Main) { onDownloadDone(name) }
            } catch (e: Throwable) {
                tmp.delete()
                withContext(Dispatchers.Main) {
                    downloading = false
                    setStatus("⚠ Download nahi hui: ${e.message?.take(100)}")
                }
            }
        }
    }

    // Download a URL to a file, optionally sending an open-ended Range request
    private fun downloadUrlToFile(url: String, dest: File, dash: Boolean = false,
                                  onProgress: (Long, Long) -> Unit) {
        // Sends browser-style headers and the current Referer, turns any non-2xx status into an
        // exception, and otherwise streams the body into dest in 32 KB chunks, reporting
        // cumulative bytes and contentLength after each one.
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 30000
            readTimeout = 60000
            instanceFollowRedirects = true
            setRequestProperty("User-Agent",
                "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36")
            setRequestProperty("Accept", "*/*")
            setRequestProperty("Accept-Language", "en-US,en;q=0.9")
            setRequestProperty("Referer", downloadReferer)
            // DASH parts are requested with an open-ended Range header
            if (dash) setRequestProperty("Range", "bytes=0-")
        }
        // Reading responseCode sends the request; redirects have already been followed at this
        // point.
        val code = conn.responseCode
        if (code !in 200..299) {
            // capture the error body for debugging
            var body = ""
            try {
                val es = conn.errorStream
                if (es != null) {
                    val sb = ByteArrayOutputStream()
                    val b = ByteArray(2048)
                    var tot = 0
                    while (true) {
                        val n = es.read(b)
                        if (n == -1 || tot >= 2000) break
                        sb.write(b, 0, n); tot += n
                    }
                    es.close()
                    body = sb.toString("UTF-8").take(300)
                }
            } catch (_: Throwable) {}
            // The debug file is overwritten on each failure and holds the status, the body excerpt
            // and the first 400 characters of the URL.
            try {
                val dbg = File(getExternalFilesDir(null), "debug_403.txt")
                dbg.writeText("HTTP $code\nBody: $body\nURL: ${url.take(400)}")
            } catch (_: Throwable) {}
            conn.disconnect()
            // downloadDashParts spots an expired link by finding "HTTP 403" in this message, so
            // changing this wording would stop the retry.
            throw Exception("YouTube ne mana kar diya (HTTP $code)")
        }
        // This value is -1 when the server sends no length, which the progress callbacks treat as
        // unknown.
        val total = conn.contentLengthLong
        conn.inputStream.use { input ->
            FileOutputStream(dest).use { out ->
                val buf = ByteArray(32768)
                var downloaded = 0L
                while (true) {
                    val n = input.read(buf)
                    if (n == -1) break
                    out.write(buf, 0, n)
                    downloaded += n
                    onProgress(downloaded, total)
                }
            }
        }
        conn.disconnect()
        // A 2xx response that wrote nothing still counts as a failure.
        if (dest.length() == 0L) throw Exception("Khaali file mili")
    }

    // ---- DASH download: video + audio separately, then mux into one MP4 ----
    private fun startDashDownload(inf: VideoInfo, videoUrl: String, audioUrl: String, label: String) {
        downloading = true
        setStatus("$label download ho raha hai (2 hisse)...")
        ringProgress.progress = 0
        tvPercent.text = "0%"
        // Captured on the main thread before the coroutine starts, so a later fetch cannot change
        // which link a retry uses.
        val link = infoLink

        scope.launch(Dispatchers.IO) {
            // One timestamp names all three temp files, so the cleanup calls below remove exactly
            // this download's files.
            val ts = System.currentTimeMillis()
            val vFile = File(cacheDir, "vDash_$ts.mp4")
            val aFile = File(cacheDir, "aDash_$ts.m4a")
            val merged = File(cacheDir, "merged_$ts.mp4")
            try {
                // Only one retry is made; a second 403 from the fresh links falls through to the
                // outer catch and ends the download.
                try {
                    downloadDashParts(videoUrl, audioUrl, vFile, aFile)
                } catch (e: Http403Exception) {
                    // Link expired -> re-fetch fresh links and retry
                    withContext(Dispatchers.Main) { setStatus("Link purana ho gaya, naya link le rahe hain...") }
                    // The fresh links come from the link that produced inf, even if another
                    // link has been fetched since.
                    val fresh = refetchDashUrls(link, label)
                    // Partial files from the failed attempt are removed before the second attempt
                    // writes fresh ones.
                    vFile.delete(); aFile.delete()
                    downloadDashParts(fresh.first, fresh.second, vFile, aFile)
                }

                withContext(Dispatchers.Main) { setStatus("Video aur audio jor rahe hain...") }

                // The name comes from the title in inf, which was captured when the download
                // started.
                val outName = fileName(inf.title, label, "mp4")
                muxMp4(vFile, aFile, merged)
                vFile.delete(); aFile.delete()

                saveToDownloads(merged, outName)
                merged.delete()
                withContext(Dispatchers.Main) { onDownloadDone(outName) }
            } catch (e: Throwable) {
                // Deletes whichever of the three temp files exist, whatever step failed.
                vFile.delete(); aFile.delete(); merged.delete()
                withContext(Dispatchers.Main) {
                    downloading = false
                    setStatus("⚠ Download nahi hui: ${e.message?.take(100)}")
                }
            }
        }
    }

    /**
     * Download the video + audio parts of a DASH stream. Throws Http403Exception if
     * either URL comes back forbidden (i.e. it has expired).
     */
    private fun downloadDashParts(videoUrl: String, audioUrl: String, vFile: File, aFile: File) {
        // Download video (45% of bar)
        scope.launch(Dispatchers.Main) { setStatus("Video hissa download ho raha hai...") }
        // The video part fills 0–45% of the bar; for example, 10 MB of 40 MB gives 45*10/40 = 11
        // in long arithmetic.
        try {
            downloadUrlToFile(videoUrl, vFile, dash = true) { done, total ->
                if (total > 0) {
                    val pct = (45 * done / total).toInt().coerceIn(0, 45)
                    scope.launch(Dispatchers.Main) {
                        ringProgress.progress = pct
                        tvPercent.text = "$pct%"
                    }
                }
            }
        } catch (e: Exception) {
            // A 403 is recognised only by its message text and rethrown as Http403Exception; any
            // other failure is rethrown unchanged.
            if (e.message?.contains("HTTP 403") == true) throw Http403Exception(e.message ?: "403")
            throw e
        }

        // Download audio (45-90%)
        scope.launch(Dispatchers.Main) { setStatus("Audio hissa download ho raha hai...") }
        try {
            downloadUrlToFile(audioUrl, aFile, dash = true) { done, total ->
                if (total > 0) {
                    // The audio part fills 45–90%; half of the audio gives 45+22 = 67. The bar
                    // then holds at 90 until onDownloadDone sets 100.
                    val pct = 45 + (45 * done / total).toInt().coerceIn(0, 45)
                    scope.launch(Dispatchers.Main) {
                        ringProgress.progress = pct
                        tvPercent.text = "$pct%"
                    }
                }
            }
        } catch (e: Exception) {
            if (e.message?.contains("HTTP 403") == true) throw Http403Exception(e.message ?: "403")
            throw e
        }
    }

    /** Re-fetch fresh video + audio URLs for the given link (used after a 403). */
    private suspend fun refetchDashUrls(link: String, label: String): Pair<String, String> {
        // Resolves the link again from scratch, which also returns new stream URLs in place of the
        // ones that failed.
        val vi = withContext(Dispatchers.IO) { fetchVideoInfo(link) }
        // The label picks the 720p or 1080p video-only stream; the retry always pairs it with the
        // general audioUrl, never audioFor1080.
        val v = (if (label == FORMAT_720) vi.videoOnly720 else vi.videoOnly1080)
            ?: throw Exception("$label ka taaza link nahi mila")
        val a = vi.audioUrl ?: throw Exception("Audio ka taaza link nahi mila")
        return v to a
    }

    private fun start1080pDownload(inf: VideoInfo, videoUrl: String, audioUrl: String) {
        startDashDownload(inf, videoUrl, audioUrl, FORMAT_1080)
    }

    // Mux one video + one audio track into an MP4 using MediaExtractor/MediaMuxer
    @Throws(Exception::class)
    private fun muxMp4(videoFile: File, audioFile: File, outFile: File) {
        // Copies the first video track of one file and the first audio track of the other into a
        // new MP4 without re-encoding; both extractors and the muxer are released even on failure.
        val vEx = MediaExtractor()
        val aEx = MediaExtractor()
        try {
            vEx.setDataSource(videoFile.absolutePath)
            aEx.setDataSource(audioFile.absolutePath)

            // Each call returns the first track whose MIME type starts with the prefix, or throws
            // when there is none.
            val vIdx = selectTrack(vEx, "video/")
            val aIdx = selectTrack(aEx, "audio/")
            vEx.selectTrack(vIdx)
            aEx.selectTrack(aIdx)

            // Both tracks must be added before start(), because MediaMuxer accepts no new tracks
            // once it has started.
            val muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
            try {
                val vOut = muxer.addTrack(vEx.getTrackFormat(vIdx))
                val aOut = muxer.addTrack(aEx.getTrackFormat(aIdx))
                muxer.start()

                // One reusable buffer per track is refilled by fillSample for every sample.
                val vBuf = ByteBuffer.allocate(2 * 1024 * 1024)
                val aBuf = ByteBuffer.allocate(512 * 1024)
                val vInfo = MediaCodec.BufferInfo()
                val aInfo = MediaCodec.BufferInfo()

                // Interleave samples of both tracks by presentation time
                var vDone = fillSample(vEx, vBuf, vInfo)
                var aDone = fillSample(aEx, aBuf, aInfo)
                while (!vDone || !aDone) {
                    // Writes whichever pending sample is earlier; with video at 40000 µs and audio
                    // at 23220 µs, audio goes first. Once one track ends, the other drains.
                    val writeVideo = !vDone && (aDone || vInfo.presentationTimeUs <= aInfo.presentationTimeUs)
                    if (writeVideo) {
                        muxer.writeSampleData(vOut, vBuf, vInfo)
                        vEx.advance()
                        vDone = fillSample(vEx, vBuf, vInfo)
                    } else {
                        muxer.writeSampleData(aOut, aBuf, aInfo)
                        aEx.advance()
                        aDone = fillSample(aEx, aBuf, aInfo)
                    }
                }
                // stop() finishes the MP4 file; on an exception it is skipped, but release() in
                // the finally block still runs.
                muxer.stop()
            } finally {
                muxer.release()
            }
        } finally {
            vEx.release(); aEx.release()
        }
    }

    // Load the current sample into buf/info; returns true when the track is exhausted
    private fun fillSample(ex: MediaExtractor, buf: ByteBuffer, info: MediaCodec.BufferInfo): Boolean {
        // readSampleData writes from offset 0 and returns a negative size at the end of the track,
        // which becomes the exhausted signal.
        info.offset = 0
        info.size = ex.readSampleData(buf, 0)
        if (info.size < 0) return true
        info.presentationTimeUs = ex.sampleTime
        info.flags = ex.sampleFlags
        return false
    }

    @Throws(Exception::class)
    private fun selectTrack(ex: MediaExtractor, prefix: String): Int {
        // Scans tracks in index order, so the first match wins.
        for (i in 0 until ex.trackCount) {
            val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: ""
            if (mime.startsWith(prefix)) return i
        }
        throw Exception("Track nahi mili: $prefix")
    }

    // ---- save final file to Downloads/SampleOwner (visible in file manager) ----
    @Throws(IOException::class)
    private fun saveToDownloads(src: File, name: String) {
        // From Android 10 the file goes through MediaStore Downloads with a relative path; older
        // versions write directly to the public Downloads folder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                // Audio-only downloads (m4a or webm) are labelled as audio, the rest as video/mp4.
                put(MediaStore.Downloads.MIME_TYPE, when {
                    name.endsWith(".m4a") -> "audio/mp4"
                    name.endsWith(".webm") -> "audio/webm"
                    else -> "video/mp4"
                })
                put(MediaStore.Downloads.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + "/SampleOwner")
            }
            // insert returns the new entry's Uri; the !! makes a null result throw instead of
            // carrying on.
            val uri = contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)!!
            // A failed copy removes its entry, so no empty or cut-off file stays in Downloads.
            try {
                contentResolver.openOutputStream(uri)!!.use { out ->
                    FileInputStream(src).use { it.copyTo(out) }
                }
            } catch (e: IOException) {
                contentResolver.delete(uri, null, null)
                throw e
            }
        } else {
            // On older versions the folder is created if needed, and an existing file with the
            // same name is overwritten.
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "SampleOwner")
            dir.mkdirs()
            val dest = File(dir, name)
            try {
                src.copyTo(dest, overwrite = true)
            } catch (e: IOException) {
                dest.delete()
                throw e
            }
        }
    }

    // ---- called on the main thread when a download has been saved ----
    fun onDownloadDone(name: String) {
        // Must run on the main thread, since it both clears the flag and touches views.
        downloading = false
        ringProgress.progress = 100
        tvPercent.text = "100%"
        setStatus("✓ Ho gaya! $name Downloads/SampleOwner mein save ho gayi")
        // The entry is added at the top of the history list.
        addHistory("✓ $name")
        updateFormatHint()
        toast("Download complete! 🎉")
    }

    private fun openWhatsApp() {
        // The message is URL-encoded so spaces and punctuation survive in the query string.
        val msg = URLEncoder.encode(
            "Assalam o Alaikum! Mujhe Sample Owner Download Manager ke baare mein maloomat chahiye.",
            "UTF-8"
        )
        val uri = Uri.parse("https://wa.me/$SELLER_WHATSAPP?text=$msg")
        try {
            startActivity(Intent(Intent.ACTION_VIEW, uri))
        } catch (e: Throwable) {
            toast("WhatsApp nahi khul saka")
        }
    }

    private fun addHistory(text: String) {
        val tv = TextView(this)
        tv.text = text
        tv.setPadding(8, 8, 8, 8)
        // Index 0 puts the newest entry first; history lives only in the view hierarchy.
        historyContainer.addView(tv, 0)
    }

    fun setStatus(s: String) {
        tvStatus.text = s
    }

    private fun fileName(title: String, label: String, ext: String): String {
        // Keeps letters, digits, spaces, underscores and hyphens, then trims and takes 40
        // characters; for example, "My Video: Part #2!" with label 720p gives "My Video Part
        // 2_720p.mp4", and a title with none of those characters becomes "video".
        val clean = title.replace(Regex("[^a-zA-Z0-9 _-]"), "").trim().take(40).ifEmpty { "video" }
        return "${clean}_$label.$ext"
    }

    private fun toast(s: String) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
    }

    private fun askNotificationPermission() {
        // Prompts only on Android 13 and later, and only when the permission is not already
        // granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf("android.permission.POST_NOTIFICATIONS"), 1001)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels downloads still running when the activity goes away. Each one deletes its temp
        // files in cacheDir as it stops.
        scope.cancel()
    }

    companion object {
        // WhatsApp number used by the contact button (digits only)
        const val SELLER_WHATSAPP = "920000000000"

        /**
         * These values also appear in output file names, because startDashDownload uses the label
         * directly in fileName.
         */
        const val FORMAT_1080 = "1080p"
        const val FORMAT_720 = "720p"
        const val FORMAT_360 = "360p"
        const val FORMAT_AUDIO = "audio"
    }

    // Local exception so we can detect HTTP 403 (expired link) and re-fetch
    class Http403Exception(msg: String) : Exception(msg)
}
