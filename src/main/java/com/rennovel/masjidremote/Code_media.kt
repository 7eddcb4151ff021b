package com.rennovel.masjidremote

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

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
    private lateinit var binding: LayoutMediaBinding
    private lateinit var session: SessionManager
    internal lateinit var client: TvLocalControlClient
    private var loading = false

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
        binding.btnRefresh.setOnClickListener { loadMedia() }
        loadMedia()
    }

    private fun loadMedia() {
        if (loading) return
        loading = true
        binding.tvWarning.visibility = View.GONE
        binding.progressLoading.visibility = View.VISIBLE
        lifecycleScope.launch {
            try {
                val result = withContext(Dispatchers.IO) { fetchMediaResponse() }
                if (!result.optBoolean("success", false)) {
                    throw IllegalStateException(result.optString("error", "Gagal memuat media TV"))
                }
                renderList(result.optJSONArray("items") ?: JSONArray())
            } catch (exception: Exception) {
                binding.tvWarning.text = exception.message ?: "TV belum terhubung."
                binding.tvWarning.visibility = View.VISIBLE
                renderList(JSONArray())
            } finally {
                loading = false
                binding.progressLoading.visibility = View.GONE
            }
        }
    }

    private fun renderList(items: JSONArray) {
        binding.tvMediaCount.text = "Media (${items.length()})"
        binding.containerMedia.removeAllViews()
        binding.tvEmptyState.visibility = if (items.length() == 0) View.VISIBLE else View.GONE
        for (index in 0 until items.length()) {
            val item = items.optJSONObject(index) ?: continue
            val thumb = ImageView(this)
            binding.containerMedia.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                addView(thumb, LinearLayout.LayoutParams(160, 90))
                addView(TextView(this@Code_media).apply {
                    text = "${item.optString("name")}\n${item.optString("media_type")}"
                    setTextColor(Color.WHITE)
                    setPadding(16, 0, 0, 0)
                })
            })
            val mediaId = item.optString("id")
            // A thumbnail that fails to load leaves the image empty.
            lifecycleScope.launch {
                val bmp = withContext(Dispatchers.IO) {
                    try {
                        client.fetchMediaThumbnail(mediaId).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
                    } catch (_: Exception) {
                        null
                    }
                }
                setThumbnail(bmp, thumb)
            }
        }
    }

    internal fun ensureLocalTvConnection() {
        client.ensureConnected()
    }

    /**
     * Reads the picked file. Images are scaled down to fit 1920x1080 and re-encoded as JPEG;
     * videos keep their bytes and report their size and length from the file itself.
     */
    internal fun prepareMedia(uri: Uri, isVideo: Boolean): PreparedMedia {
        val name = uri.lastPathSegment?.substringAfterLast('/').orEmpty()
        if (isVideo) {
            val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                ?: throw IOException("File video tidak dapat dibaca")
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(this, uri)
                fun meta(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
                return PreparedMedia(
                    bytes, "VIDEO", contentResolver.getType(uri) ?: "video/mp4", name.ifBlank { "video.mp4" },
                    meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH),
                    meta(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT),
                    (meta(MediaMetadataRetriever.METADATA_KEY_DURATION) / 1000).coerceAtLeast(1),
                )
            } finally {
                retriever.release()
            }
        }
        val source = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            ?: throw IOException("File gambar tidak dapat dibaca")
        val scale = minOf(1f, 1920f / source.width, 1080f / source.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(source, (source.width * scale).toInt(), (source.height * scale).toInt(), true)
        } else {
            source
        }
        val output = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)
        return PreparedMedia(
            output.toByteArray(), "IMAGE", "image/jpeg", name.substringBeforeLast('.').ifBlank { "image" } + ".jpg",
            bitmap.width, bitmap.height, 15,
        )
    }
}
