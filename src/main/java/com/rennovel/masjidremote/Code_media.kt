/*
 * Manages the media stored on the paired TV: it lists items with thumbnails, uploads a picked
 * image or video, and deletes the checked items. Each request runs in lifecycleScope, with network
 * and file work on the IO dispatcher. The loading flag guards list loads and the busy flag guards
 * uploads and deletes; each start method returns while either is set. A successful upload or
 * delete reloads the list after busy is cleared, and renderList rebuilds the rows and trims
 * selectedIds to ids still present. prepareMedia turns a picked Uri into a PreparedMedia,
 * re-encoding images and checking a video's size.
 */
package com.rennovel.masjidremote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutMediaBinding

import java.io.ByteArrayOutputStream
import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray

/**
 * Lists the media stored on the paired TV, with a thumbnail for each item.
 */
class Code_media : AppCompatActivity() {
    /**
     * Inflated only after the logged-in check in onCreate.
     */
    private lateinit var binding: LayoutMediaBinding
    private lateinit var session: SessionManager
    /**
     * Built with the session's mosque id; each row's thumbnail is also fetched through it.
     */
    internal lateinit var client: TvLocalControlClient
    /**
     * Ids of the checked items in the order they were checked; the delete request sends them as a
     * list.
     */
    private val selectedIds = linkedSetOf<String>()
    /**
     * True while the list is being fetched.
     */
    private var loading = false
    /**
     * True while an upload or delete runs.
     */
    private var busy = false

    /**
     * The system document picker; a cancelled pick gives null, and nothing happens.
     */
    private val mediaPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) uploadMedia(uri)
        }

    /**
     * A file ready for the TV's upload route: images are re-encoded to JPEG within 1920x1080,
     * videos are sent as picked.
     */
    data class PreparedMedia(
        val bytes: ByteArray,
        val mediaType: String,
        val mimeType: String,
        val filename: String,
        val width: Int,
        val height: Int,
        val durationSeconds: Int,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        // Returns before binding is inflated when the user is logged out.
        if (!session.isLoggedIn) return finish()
        binding = LayoutMediaBinding.inflate(layoutInflater)
        setContentView(binding.root)
        client = TvLocalControlClient(this, session.mosqueId)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        binding.actionDashboard.setOnClickListener { if (!loading) finish() }
        /**
         * Refresh is ignored during an upload or delete; loadMedia also checks loading itself.
         */
        binding.btnRefresh.setOnClickListener { if (!busy) loadMedia() }
        binding.btnTambah.setOnClickListener {
            // Both images and videos can be picked, but only while no request runs.
            if (!busy && !loading) mediaPicker.launch(arrayOf("image/*", "video/*"))
        }
        /**
         * The confirm dialog opens only when something is selected.
         */
        binding.btnHapus.setOnClickListener { if (!busy && !loading) confirmDelete() }
        loadMedia()
    }

    /**
     * Unlike upload and delete, this shows its progress bar directly and does not disable the
     * buttons. Their click guards and this method's own check cover the overlap.
     */
    private fun loadMedia() {
        if (loading || busy) return
        loading = true
        binding.tvWarning.visibility = View.GONE
        binding.progressLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { fetchMediaResponse() }
                if (!result.optBoolean("success", false)) {
                    throw IllegalStateException(result.optString("error", "Gagal memuat media TV"))
                }
                // A reply without items renders an empty list.
                renderList(result.optJSONArray("items") ?: JSONArray())
            } catch (exception: Exception) {
                binding.tvWarning.text = exception.message ?: "TV belum terhubung."
                binding.tvWarning.visibility = View.VISIBLE
                // On failure the list is cleared, which also empties the selection through
                // renderList.
                renderList(JSONArray())
            } finally {
                loading = false
                binding.progressLoading.visibility = View.GONE
                // The delete button is re-evaluated now that loading is false.
                updateDeleteButton()
            }
        }
    }

    // The picked file is prepared and sent off the main thread; the list is reloaded once the TV has it.
    private fun uploadMedia(uri: Uri) {
        if (loading || busy) return
        busy = true
        binding.tvWarning.visibility = View.GONE
        renderState()
        lifecycleScope.launch {
            var uploaded = false
            try {
                // A type that is unknown, or not video/, is treated as an image.
                val isVideo = contentResolver.getType(uri)?.startsWith("video/") == true
                // Preparing and uploading both run on the IO dispatcher, so reading and
                // re-encoding the file stays off the main thread.
                val result = withContext(Dispatchers.IO) { uploadPreparedMedia(prepareUploadMedia(uri, isVideo)) }
                if (!result.optBoolean("success", false)) {
                    throw IllegalStateException(result.optString("error", "Gagal mengunggah media"))
                }
                uploaded = true
                Toast.makeText(this@Code_media, "Media berhasil diunggah ke TV", Toast.LENGTH_SHORT).show()
            } catch (exception: Exception) {
                binding.tvWarning.text = exception.message ?: "Gagal mengunggah media"
                binding.tvWarning.visibility = View.VISIBLE
            } finally {
                busy = false
                renderState()
            }
            // The reload runs after finally has cleared busy; inside try it would stop at
            // loadMedia's busy check.
            if (uploaded) loadMedia()
        }
    }

    private fun confirmDelete() {
        if (selectedIds.isEmpty()) return
        // The count in the message is taken when the dialog opens.
        AlertDialog.Builder(this)
            .setTitle("Hapus Media?")
            .setMessage("${selectedIds.size} media akan dihapus dari TV.")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Hapus") { _, _ -> deleteSelected() }
            .show()
    }

    private fun deleteSelected() {
        // Checked again because the dialog's button can be pressed after the state has changed.
        if (selectedIds.isEmpty() || loading || busy) return
        busy = true
        binding.tvWarning.visibility = View.GONE
        renderState()
        lifecycleScope.launch {
            var deleted = false
            try {
                // Success here means the call returned without throwing; a copy of the ids is
                // sent.
                withContext(Dispatchers.IO) { deleteMediaIds(selectedIds.toList()) }
                // The selection is cleared only after a successful delete, so a failure keeps the
                // checks for a retry.
                selectedIds.clear()
                deleted = true
            } catch (exception: Exception) {
                binding.tvWarning.text = exception.message ?: "Gagal menghapus media"
                binding.tvWarning.visibility = View.VISIBLE
            } finally {
                busy = false
                renderState()
            }
            // Reloads after busy is cleared, as in uploadMedia.
            if (deleted) loadMedia()
        }
    }

    /**
     * Rebuilds every row from scratch; the count and the empty-state label follow the number of
     * items.
     */
    private fun renderList(items: JSONArray) {
        binding.tvMediaCount.text = "Media (${items.length()})"
        binding.containerMedia.removeAllViews()
        binding.tvEmptyState.visibility = if (items.length() == 0) View.VISIBLE else View.GONE
        // Drops selections whose ids are no longer on the TV, so the delete count never includes
        // removed items.
        selectedIds.retainAll((0 until items.length()).mapNotNull { items.optJSONObject(it)?.optString("id") }.toSet())
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val thumb = ImageView(this)
            // An item without an id gets "" as its id.
            val mediaId = item.optString("id")
            val check = CheckBox(this).apply {
                // A rebuilt row keeps its check if its id was selected before.
                isChecked = selectedIds.contains(mediaId)
                // A click flips the checkbox itself, and toggle mirrors the change in selectedIds.
                setOnClickListener { toggle(mediaId) }
            }
            binding.containerMedia.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // The row and its checkbox select the same item.
                setOnClickListener { check.performClick() }
                addView(check)
                // A 160x90 pixel thumbnail slot.
                addView(thumb, LinearLayout.LayoutParams(160, 90))
                addView(TextView(this@Code_media).apply {
                    // Name and media type on two lines.
                    text = "${item.optString("name")}\n${item.optString("media_type")}"
                    setTextColor(Color.WHITE)
                    setPadding(16, 0, 0, 0)
                })
            })
            // A thumbnail that fails to load leaves the image empty.
            lifecycleScope.launch {
                // One coroutine per row, so thumbnails arrive independently and in any order.
                val bmp = withContext(Dispatchers.IO) {
                    try {
                        // decodeByteArray returns null for bytes it cannot decode, which also
                        // leaves the image empty.
                        client.fetchMediaThumbnail(mediaId).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    } catch (_: Exception) {
                        null
                    }
                }
                setThumbnail(bmp, thumb)
            }
        }
    }

    /**
     * add returns false when the id is already present, so a second click removes it. Clicking
     * item "a" twice leaves the set as it was.
     */
    private fun toggle(id: String) {
        if (!selectedIds.add(id)) selectedIds.remove(id)
        updateDeleteButton()
    }

    /**
     * For example, two selected items give "Hapus (2)", enabled only while no request runs.
     */
    private fun updateDeleteButton() {
        binding.btnHapus.text = "Hapus (${selectedIds.size})"
        binding.btnHapus.isEnabled = selectedIds.isNotEmpty() && !busy && !loading
    }

    // Upload and delete disable every control that can start another request.
    private fun renderState() {
        val enabled = !loading && !busy
        // The progress bar shows while either flag is set, so a load and an upload share it.
        binding.progressLoading.visibility = if (loading || busy) View.VISIBLE else View.GONE
        binding.btnTambah.isEnabled = enabled
        binding.btnRefresh.isEnabled = enabled
        // The back action is disabled during any request, on top of its loading guard.
        binding.actionDashboard.isEnabled = enabled
        updateDeleteButton()
    }

    /**
     * Delegates to the client; any exception it throws reaches the caller.
     */
    internal fun ensureLocalTvConnection() {
        client.ensureConnected()
    }

    /**
     * Reads the picked file. Images are scaled down to fit 1920x1080 and re-encoded as JPEG;
     * videos keep their bytes and report their size and length from the file itself.
     */
    internal fun prepareMedia(uri: Uri, isVideo: Boolean): PreparedMedia {
        // Takes the part after the last slash of the Uri's last segment, or "" when there is none.
        val name = uri.lastPathSegment?.substringAfterLast('/').orEmpty()
        if (isVideo) {
            // The whole video is read into memory before sending.
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("File video tidak dapat dibaca")
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(this, uri)
                // A missing or non-numeric metadata value counts as 0.
                fun meta(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
                val width = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                val height = meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                // Videos are not re-encoded here, and the TV plays at most 1920x1080.
                if (width > 1920 || height > 1080) {
                    // For example, 3840x2160 is refused, while a video whose size could not be
                    // read reports 0x0 and passes.
                    throw IOException("Resolusi video ${width}x$height melebihi batas 1920x1080")
                }
                // The MIME type falls back to video/mp4 and a blank name to video.mp4. A duration
                // of 2500 ms gives 2 s, and anything under 1000 ms gives 0 and is raised to 1.
                return PreparedMedia(
                    bytes, "VIDEO", contentResolver.getType(uri) ?: "video/mp4", name.ifBlank { "video.mp4" },
                    width,
                    height,
                    (meta(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1000).coerceAtLeast(1),
                )
            } finally {
                // Released on success and on the size error alike.
                retriever.release()
            }
        }
        // decodeStream returns null for a file that is not a decodable image, and that null
        // becomes the error below.
        val source = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("File gambar tidak dapat dibaca")
        // A 4000x3000 photo gives min(1, 0.48, 0.36) = 0.36 and is scaled to 1440x1080. An image
        // already inside 1920x1080 keeps scale 1 and is not scaled.
        val scale = minOf(1f, 1920f / source.width, 1080f / source.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true)
        } else {
            source
        }
        val output = ByteArrayOutputStream()
        // Always JPEG at quality 90, whatever the source format was.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        // The extension becomes .jpg, so photo.png is sent as photo.jpg and a blank name as
        // image.jpg. Width and height are those of the encoded bitmap.
        return PreparedMedia(
            output.toByteArray(), "IMAGE", "image/jpeg", name.substringBeforeLast('.').ifBlank { "image" } + ".jpg",
            bitmap.width, bitmap.height, 15,
        )
    }
}
