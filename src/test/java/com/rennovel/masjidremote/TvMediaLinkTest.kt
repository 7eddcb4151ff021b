/*
 * Drives the remote's media screen against a TV activity paired through PairedTv. It adds one
 * image and one video through the document picker, then deletes them again. After each action on
 * the remote's views, the test hands link.tunggu a condition read from those views or from the TV,
 * via its /v1/media listing and its tags. The two helpers above the class build the files the
 * picker returns: a real JPEG and an MP4 made only of headers. The steps must run in this order,
 * because each deletion expects the rows and TV tags left by the step before it.
 */
package com.rennovel.masjidremote

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.rennovel.masjidtv.TvDisplayActivity
import com.rennovel.stubs.DocumentPicker
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.ByteBuffer

/** A JPEG of the given size, made now. */
fun gambarJpeg(width: Int, height: Int): File = File.createTempFile("foto", ".jpg").apply {
    // The whole bitmap is filled with one colour and written at JPEG quality 80, so the file's
    // pixel size is exactly width by height.
    outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 120, 90)) }
        .compress(Bitmap.CompressFormat.JPEG, 80, it) }
}

/** The header of an MP4 video (ftyp, then moov with its movie and track headers), without frames. */
fun videoMp4(width: Int, height: Int, seconds: Int): File {
    // Each box is a 4-byte big-endian size that counts its own 8-byte header, then the 4-byte
    // type, then the body; boxes nest by passing one box's bytes as another's body.
    fun box(type: String, body: ByteArray) = ByteBuffer.allocate(8 + body.size).putInt(8 + body.size).put(type.toByteArray()).put(body).array()
    // A version-0 mvhd body holds version and flags, zero creation and modification times, a
    // timescale of 1000 units per second, then the duration in those units (2 seconds is written
    // as 2000); the rest stays zero.
    val mvhd = ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).array()
    // In a version-0 tkhd body the width and height sit at offsets 76 and 80 as 16.16 fixed-point
    // numbers, hence the shift: 640 is written as 640 shl 16.
    val tkhd = ByteBuffer.allocate(84).apply { position(76); putInt(width shl 16); putInt(height shl 16) }.array()
    return File.createTempFile("video", ".mp4").apply {
        writeBytes(box("ftyp", "isom\u0000\u0000\u0002\u0000isom".toByteArray()) + box("moov", box("mvhd", mvhd) + box("trak", box("tkhd", tkhd))))
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TvMediaLinkTest {
    // The rule closes the TV after each test, which frees the local API's fixed port.
    @get:Rule val tv = createAndroidComposeRule<TvDisplayActivity>()
    private val link = PairedTv(tv)

    /**
     * Flattens a view tree depth first, each view before its children, so a condition can search
     * every row of a container without knowing its layout.
     */
    private fun View.semua(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).semua() } } ?: emptyList())

    @Test fun mediaAddedOnTheRemotePlaysOnTheTvUntilDeleted() {
        link.sambungkan()
        val screen = Robolectric.buildActivity(Code_media::class.java).setup().get()
        val jumlah = { screen.findViewById<TextView>(R.id.tvMediaCount).text.toString() }
        // The count must read zero and the spinner be gone before anything is added, so each later
        // count is reached only through the additions.
        link.tunggu { !screen.findViewById<View>(R.id.progressLoading).isShown && jumlah() == "Media (0)" }

        fun tambah(file: File, count: Int) {
            screen.findViewById<View>(R.id.btnTambah).performClick()
            // Answers the picker intent that the click started with the given file; the count
            // label then has to reach the new total.
            DocumentPicker.answer(screen, shadowOf(screen).nextStartedActivityForResult.intent, file)
            link.tunggu { jumlah() == "Media ($count)" }
        }
        tambah(gambarJpeg(3000, 2000), 1)
        tambah(videoMp4(640, 360, 2), 2)

        val items = link.getDariTv("/v1/media").getJSONArray("items")
        val (image, video) = (0 until 2).map { items.getJSONObject(it) }
        // The 3000x2000 photo is expected back as 1620x1080, its size scaled by 1080/2000 with the
        // 3:2 shape kept, while the 640x360 video keeps the size written in its header.
        assertEquals(listOf("IMAGE", 1620, 1080, "VIDEO", 640, 360),
            listOf(image.getString("media_type"), image.getInt("width"), image.getInt("height"),
                video.getString("media_type"), video.getInt("width"), video.getInt("height")))
        val rows = screen.findViewById<ViewGroup>(R.id.containerMedia)
        // Both rows must show a thumbnail drawable before playback on the TV is checked.
        link.tunggu { rows.semua().filterIsInstance<ImageView>().count { it.drawable != null } == 2 }

        // The TV plays the image for its 15 seconds, then the video to its end, then the image again.
        val imageTag = "media:" + image.getString("id")
        val videoTag = "media:" + video.getString("id")
        link.tunggu { imageTag in link.tagsTv() }
        link.tunggu(stepMs = 500) { videoTag in link.tagsTv() }
        link.tunggu(stepMs = 500) { imageTag in link.tagsTv() }

        fun hapus(tersisa: String) {
            rows.getChildAt(0).performClick()
            screen.findViewById<View>(R.id.btnHapus).performClick()
            link.tunggu { ShadowDialog.getLatestDialog()?.isShowing == true }
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // CheckBox is a TextView, so it is filtered out; the first line of every remaining
            // label must leave only the expected name.
            link.tunggu { rows.semua().filter { it is TextView && it !is CheckBox }.map { (it as TextView).text.lines().first() } == listOf(tersisa) }
        }
        // The first row is the image, so after this deletion only the video's row may remain and
        // the TV's media tags must narrow to the video alone.
        hapus(video.getString("name"))
        link.tunggu(stepMs = 500) { link.tagsTv().filter { it.startsWith("media:") } == listOf(videoTag) }
        // With nothing left the TV plays its own default image, which the remote lists.
        hapus("Default Media")
        link.tunggu(stepMs = 500) { link.tagsTv().filter { it.startsWith("media:") } == listOf("media:__default_media__") }
    }
}
