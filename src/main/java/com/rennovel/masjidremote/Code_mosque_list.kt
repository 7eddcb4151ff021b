/*
 * Shows a searchable directory of mosques to a logged-in user. Startup checks the session, wires
 * the search and reset buttons, and loads the full list. Each load runs in a lifecycle coroutine:
 * requestDirectory gets an access token, refreshing it when it is absent or rejected with 401, and
 * the result is either rendered as code-built cards or shown as a single message. Each card
 * fetches its logo separately in the background. The isLoading and isRefreshingSession flags stop
 * overlapping loads and refreshes, and a failed session ends in clearing it and restarting at
 * Code_login.
 */
package com.rennovel.masjidremote

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.widget.ImageViewCompat
import androidx.lifecycle.lifecycleScope

import com.google.android.material.card.MaterialCardView
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutMosqueListBinding
import com.rennovel.masjidremote.model.MosqueDirectoryItem
import com.rennovel.masjidremote.model.MosqueDirectoryResponse
import com.rennovel.masjidremote.network.RetrofitClient
import com.rennovel.masjidremote.repository.AuthRepository

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlin.math.roundToInt

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class Code_mosque_list : AppCompatActivity() {
    private lateinit var binding: LayoutMosqueListBinding
    private lateinit var session: SessionManager

    /**
     * Lazy, so the repository is built only on the first request, after the login check has
     * passed.
     */
    private val authRepository by lazy {
        AuthRepository(RetrofitClient.apiService)
    }

    /**
     * Written only by setLoading; while true, muatDaftar returns at once, so a search tapped
     * during a load is dropped, not queued.
     */
    private var isLoading = false
    /**
     * True only while refreshAccessToken is awaiting the refresh call; a second refresh attempt in
     * that time returns null instead of sending another request.
     */
    private var isRefreshingSession = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        session = SessionManager(this)
        // Returns before binding is initialised, so nothing that touches binding may run on this
        // path; kembaliKeLogin also finishes this activity.
        if (!session.isLoggedIn()) {
            kembaliKeLogin()
            return
        }

        binding = LayoutMosqueListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        setupActions()
        muatDaftar()
    }

    private fun setupActions() {
        binding.actionDashboard.setOnClickListener {
            finish()
        }

        binding.btnSearch.setOnClickListener {
            sembunyikanKeyboard()
            val keyword = binding.etSearch.text?.toString()?.trim().orEmpty()
            muatDaftar(keyword)
        }

        binding.btnReset.setOnClickListener {
            binding.etSearch.setText("")
            binding.etSearch.clearFocus()
            sembunyikanKeyboard()
            muatDaftar("")
        }
    }

    /**
     * An empty keyword requests the unfiltered list, which is what startup and the reset button
     * use.
     */
    private fun muatDaftar(keyword: String = "") {
        if (isLoading) return

        lifecycleScope.launch {
            setLoading(true)
            try {
                // A null response means no usable token; return@launch still runs the finally
                // block, so the loading state is cleared.
                val response = requestDirectory(keyword) ?: return@launch
                if (response.success) {
                    tampilkanDaftar(response.mosques, keyword)
                } else {
                    // The server's message is preferred, then its error text, then a fixed
                    // fallback.
                    tampilkanPesan(response.message ?: response.error ?: "Gagal mengambil daftar masjid.")
                }
            } catch (_: IOException) {
                tampilkanPesan("Tidak dapat terhubung ke server.")
            } catch (error: HttpException) {
                tampilkanPesan("Server mengembalikan error ${error.code()}.")
            } catch (error: Throwable) {
                tampilkanPesan(error.message ?: "Gagal mengambil daftar masjid.")
            } finally {
                setLoading(false)
            }
        }
    }

    private suspend fun requestDirectory(keyword: String): MosqueDirectoryResponse? {
        // The stored token is used when present; a refresh happens only when none is stored, and
        // if that also fails the load stops quietly with null.
        val accessToken = session.getAccessToken() ?: refreshAccessToken() ?: return null

        return try {
            authRepository.mosqueDirectory(accessToken, keyword)
        } catch (error: HttpException) {
            // Only 401 triggers the refresh path; every other HTTP error goes to muatDaftar's
            // handler.
            if (error.code() != 401) {
                throw error
            }

            // Expired token: refresh the session and retry once.
            val newToken = refreshAccessToken() ?: return null
            // If the retry also fails, its exception is not caught here, so a second 401 shows as
            // "error 401" in the message view.
            authRepository.mosqueDirectory(newToken, keyword)
        }
    }

    private suspend fun refreshAccessToken(): String? {
        // Returning null here makes the caller stop rather than wait for the running refresh.
        if (isRefreshingSession) return null

        val refreshToken = session.getRefreshToken()
        // Without a refresh token the session cannot be recovered, so it is cleared and the user
        // is sent to login.
        if (refreshToken == null) {
            session.clearSession()
            kembaliKeLogin()
            return null
        }

        isRefreshingSession = true
        return try {
            val response = authRepository.refresh(refreshToken)
            val accessToken = response.access_token
            val newRefreshToken = response.refresh_token

            // The refresh counts as successful only if the flag is set and both tokens are
            // non-blank; the two tokens are then saved together.
            if (!response.success || accessToken.isNullOrBlank() || newRefreshToken.isNullOrBlank()) {
                session.clearSession()
                kembaliKeLogin()
                null
            } else {
                session.saveTokens(accessToken, newRefreshToken)
                accessToken
            }
        } catch (error: HttpException) {
            // 400, 401 and 403 are taken as a rejected refresh token and end the session; other
            // codes, such as 500, keep the session so a later load can try again.
            if (error.code() == 400 || error.code() == 401 || error.code() == 403) {
                session.clearSession()
                kembaliKeLogin()
            }
            null
        } catch (_: IOException) {
            // A network failure keeps the session intact and only tells the user.
            Toast.makeText(
                this,
                "Tidak dapat memperbarui sesi karena server tidak terhubung.",
                Toast.LENGTH_SHORT
            ).show()
            null
        } catch (_: Throwable) {
            null
        } finally {
            // Reset in finally so a thrown error cannot leave refreshes blocked for the life of
            // the activity.
            isRefreshingSession = false
        }
    }

    private fun tampilkanDaftar(items: List<MosqueDirectoryItem>, keyword: String) {
        // Clears the previous results before anything new is added.
        binding.mosqueListContainer.removeAllViews()

        // The empty-state text depends on whether a search keyword was used.
        if (items.isEmpty()) {
            tampilkanPesan(
                if (keyword.isBlank()) {
                    "Belum ada data masjid."
                } else {
                    "Masjid dengan alamat/kota/provinsi tersebut tidak ditemukan."
                }
            )
            return
        }

        // Hidden here and shown again by tampilkanPesan, so the list and the message are never
        // visible together.
        binding.tvMosqueListMessage.visibility = View.GONE
        items.forEach { item ->
            binding.mosqueListContainer.addView(buatMosqueCard(item))
        }
    }

    /**
     * Builds a card holding a row: a round logo holder (an image with a fallback icon stacked over
     * it) followed by a weighted text column. All sizes go through dp.
     */
    private fun buatMosqueCard(item: MosqueDirectoryItem): View {
        val card = MaterialCardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                topMargin = dp(8f)
            }
            radius = dpFloat(14f)
            cardElevation = 0f
            setCardBackgroundColor(Color.parseColor("#0D2134"))
            strokeColor = Color.parseColor("#1D3B52")
            strokeWidth = dp(1f)
        }

        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.TOP
            setPadding(dp(12f), dp(12f), dp(12f), dp(12f))
        }

        val logoCircle = MaterialCardView(this).apply {
            layoutParams = LinearLayout.LayoutParams(dp(58f), dp(58f))
            // A radius of half the 58 dp size turns the card into a circle.
            radius = dpFloat(29f)
            cardElevation = 0f
            setCardBackgroundColor(Color.parseColor("#10263A"))
            strokeColor = Color.parseColor("#7BFF56")
            strokeWidth = dp(1.5f)
        }

        val logoFrame = FrameLayout(this)
        val logoImage = AppCompatImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            scaleType = ImageView.ScaleType.CENTER_CROP
            // Hidden until a bitmap arrives; until then, or if the download fails, the fallback
            // icon remains visible.
            visibility = View.GONE
        }
        val fallbackIcon = AppCompatImageView(this).apply {
            layoutParams = FrameLayout.LayoutParams(
                dp(34f),
                dp(34f),
                Gravity.CENTER
            )
            setImageResource(R.drawable.ic_dashboard_mosque)
            ImageViewCompat.setImageTintList(this, ColorStateList.valueOf(Color.parseColor("#7BFF56")))
        }
        logoFrame.addView(logoImage)
        logoFrame.addView(fallbackIcon)
        logoCircle.addView(logoFrame)
        row.addView(logoCircle)

        val textColumn = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Zero width with weight 1 lets the column take all the width left beside the logo.
            layoutParams = LinearLayout.LayoutParams(
                0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1f
            ).apply {
                marginStart = dp(12f)
            }
        }

        // A null or blank name shows the placeholder title.
        val mosqueName = item.name?.trim().orEmpty().ifBlank { "Nama Masjid" }
        textColumn.addView(buatTextView(mosqueName, 16f, "#F6F8FA", Typeface.DEFAULT_BOLD, 0f))
        textColumn.addView(buatTextView("Alamat: ${item.address.nilaiAtauStrip()}", 12.5f, "#AEBAC8", topMargin = 5f))
        textColumn.addView(buatTextView("Kota: ${item.city.nilaiAtauStrip()}", 12.5f, "#AEBAC8", topMargin = 2f))
        textColumn.addView(buatTextView("Provinsi: ${item.province.nilaiAtauStrip()}", 12.5f, "#AEBAC8", topMargin = 2f))
        textColumn.addView(buatTextView("WhatsApp: ${item.whatsapp.nilaiAtauStrip()}", 12.5f, "#AEBAC8", topMargin = 2f))
        textColumn.addView(buatTextView("Email: ${item.email.nilaiAtauStrip()}", 12.5f, "#AEBAC8", topMargin = 2f))

        row.addView(textColumn)
        card.addView(row)

        // The download runs asynchronously, so the card is returned and shown with the fallback
        // icon first.
        loadLogo(item.logo_url, logoImage, fallbackIcon)
        return card
    }

    /**
     * Because typeface has a default but topMargin does not, callers skip typeface by naming
     * topMargin.
     */
    private fun buatTextView(
        text: String,
        sizeSp: Float,
        color: String,
        typeface: Typeface = Typeface.DEFAULT,
        topMargin: Float
    ): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = sizeSp
            setTextColor(Color.parseColor(color))
            this.typeface = typeface
            setLineSpacing(0f, 1.05f)
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                this.topMargin = dp(topMargin)
            }
        }
    }

    /**
     * Trims the value and treats null, blank and the literal text "null" in any case as missing: "
     * NULL " gives "-", and " Bandung " gives "Bandung".
     */
    private fun String?.nilaiAtauStrip(): String {
        return this?.trim()
            ?.takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }
            ?: "-"
    }

    private fun loadLogo(logoPath: String?, logoImage: ImageView, fallbackImage: ImageView) {
        // With no URL from absoluteUrl, no download starts and the fallback icon stays.
        val absoluteUrl = RetrofitClient.absoluteUrl(logoPath) ?: return
        lifecycleScope.launch {
            // The download runs on the IO dispatcher, and the view updates happen back on the main
            // thread; the coroutine belongs to lifecycleScope, so it is cancelled when the
            // activity is destroyed.
            val bitmap = withContext(Dispatchers.IO) {
                downloadBitmap(absoluteUrl)
            } ?: return@launch

            logoImage.setImageBitmap(bitmap)
            logoImage.visibility = View.VISIBLE
            fallbackImage.visibility = View.GONE
        }
    }

    private fun downloadBitmap(urlValue: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            val url = URL(urlValue)
            connection = url.openConnection() as HttpURLConnection
            // Connecting and reading each give up after 8000 ms, and the resulting exception
            // becomes null below.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.instanceFollowRedirects = true
            connection.doInput = true
            connection.connect()

            // Non-2xx responses yield no bitmap; the finally block still disconnects.
            if (connection.responseCode !in 200..299) return null
            // decodeStream gives null for data it cannot decode, which leaves the fallback icon in
            // place.
            connection.inputStream.use { stream ->
                BitmapFactory.decodeStream(stream)
            }
        } catch (_: Throwable) {
            // Any failure, including a malformed URL, results in null rather than an exception.
            null
        } finally {
            connection?.disconnect()
        }
    }

    private fun tampilkanPesan(message: String) {
        // Removes any cards so the message stands alone.
        binding.mosqueListContainer.removeAllViews()
        binding.tvMosqueListMessage.text = message
        binding.tvMosqueListMessage.visibility = View.VISIBLE
    }

    /**
     * Called with true at the start of a load and with false in its finally block; dimming to 0.55
     * alpha shows that the buttons are disabled.
     */
    private fun setLoading(loading: Boolean) {
        isLoading = loading
        binding.progressMosques.visibility = if (loading) View.VISIBLE else View.GONE
        binding.btnSearch.isEnabled = !loading
        binding.btnReset.isEnabled = !loading
        binding.btnSearch.alpha = if (loading) 0.55f else 1f
        binding.btnReset.alpha = if (loading) 0.55f else 1f
    }

    private fun sembunyikanKeyboard() {
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(binding.etSearch.windowToken, 0)
    }

    private fun kembaliKeLogin() {
        val intent = Intent(this, Code_login::class.java).apply {
            // Clearing the task makes the login screen the only activity, so Back cannot return to
            // this list.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Converts dp to whole pixels with rounding: at density 2.75, 1.5 dp gives 4.125, which rounds
     * to 4 px.
     */
    private fun dp(value: Float): Int = (value * resources.displayMetrics.density).roundToInt()
    /**
     * The unrounded variant, used for card corner radii, which take floats.
     */
    private fun dpFloat(value: Float): Float = value * resources.displayMetrics.density
}
