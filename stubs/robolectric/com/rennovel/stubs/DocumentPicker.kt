// Stand-in for the system document picker (DocumentsUI and its documents provider): answers an
// activity's pending picker request (ACTION_OPEN_DOCUMENT, ACTION_GET_CONTENT) with a file of this
// machine, served read-only as content://com.rennovel.stubs.documents/<path> with the type its name
// gives, as a documents provider would. Not part of the app.
// The document is handed out as a stream only: a ParcelFileDescriptor of Robolectric cannot be closed
// on JDK 17 without --add-opens, and readers such as ImageDecoder fall back to the stream.
package com.rennovel.stubs

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.io.FileNotFoundException
import java.net.URLConnection

class DocumentPicker : ContentProvider() {
    override fun onCreate() = true

    override fun getType(uri: Uri): String? = URLConnection.guessContentTypeFromName(uri.lastPathSegment)

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = throw FileNotFoundException("stream only: $uri")

    // Nothing of the app asks more of the provider than the above.
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        const val AUTHORITY = "com.rennovel.stubs.documents"

        /** Answers [request], which [activity] started for a result, with [file] as the picked document. */
        fun answer(activity: Activity, request: Intent, file: File) {
            Robolectric.setupContentProvider(DocumentPicker::class.java, AUTHORITY)
            val uri = Uri.Builder().scheme("content").authority(AUTHORITY).path(file.absolutePath).build()
            shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
            shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
    }
}
