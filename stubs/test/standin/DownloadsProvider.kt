// Stand-in for the phone's MediaStore downloads provider (authority "media"), which Robolectric
// lacks; tests and the start register it with Robolectric.setupContentProvider. insert() keeps the
// row and returns its uri; openFile() opens <folder>/<RELATIVE_PATH>/<DISPLAY_NAME> for writing.
package standin

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import java.io.File

class DownloadsProvider : ContentProvider() {
    private val rows = mutableListOf<ContentValues>()

    override fun onCreate() = true

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        rows += ContentValues(values)
        return ContentUris.withAppendedId(uri, rows.size.toLong())
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val row = rows[ContentUris.parseId(uri).toInt() - 1]
        val file = File(File(folder, row.getAsString(MediaStore.Downloads.RELATIVE_PATH)),
            row.getAsString(MediaStore.Downloads.DISPLAY_NAME))
        file.parentFile!!.mkdirs()
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) = null

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun getType(uri: Uri) = null

    companion object {
        /** Where saved files go; set by the test or the start. */
        var folder = File("target/phone")
    }
}
