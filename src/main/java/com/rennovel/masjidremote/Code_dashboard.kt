/*
 * Runs the home screen for a logged-in user: it shows the mosque and user details saved in the
 * session at once, then replaces them with fresh data from the server, and opens the feature
 * screens from a menu. The refresh path gets an access token, calls me and then profile, and on a
 * 401 renews the token once and retries. A watcher runs while the screen is started and checks the
 * session with the server every 30 seconds. Both the refresh path and the watcher share one
 * token-refresh routine, and any refresh rejected with 400, 401 or 403 wipes the session and
 * returns to login. The mosque logo is downloaded off the main thread, cropped to a circle, and
 * shown in place of a text fallback.
 */
package com.rennovel.masjidremote

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutDashboardBinding
import com.rennovel.masjidremote.model.MosqueProfile
import com.rennovel.masjidremote.network.RetrofitClient
import com.rennovel.masjidremote.repository.AuthRepository

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import retrofit2.HttpException

class Code_dashboard : AppCompatActivity() {

    /**
     * Only set when onCreate finds a logged-in session, so the lifecycle callbacks check
     * isInitialized before touching any view.
     */
    private lateinit var binding: LayoutDashboardBinding
    private lateinit var session: SessionManager
    /**
     * Built on first use, so the network client is not created when onCreate sends the user
     * straight back to login.
     */
    private val authRepository: AuthRepository by lazy {
        AuthRepository(RetrofitClient.apiService)
    }
    /**
     * Blocks a second logout from repeated taps once clearSession and navigation have started.
     */
    private var isLoggingOut: Boolean = false
    /**
     * Set while a refresh request is in flight, so the watcher and a dashboard refresh cannot both
     * spend the same refresh token.
     */
    private var isRefreshingSession: Boolean = false
    /**
     * Lives from onStart to onStop, so no session checks run while the screen is in the
     * background.
     */
    private var sessionWatchJob: Job? = null
    /**
     * Holds the logo download in progress, so a newer load or the fallback can cancel it before a
     * stale image is shown.
     */
    private var logoJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        session = SessionManager(this)

        // A user without a session never sees the dashboard layout, because the binding is not
        // inflated on this path.
        if (!session.isLoggedIn()) {
            kembaliKeLogin()
            return
        }

        binding = LayoutDashboardBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        // Cached values go on screen first, so the page is filled even when the network refresh
        // below fails or is slow.
        tampilkanCache()
        setupActions()
        refreshDashboard()
    }

    override fun onResume() {
        super.onResume()
        // Covers the case where onCreate returned early and never inflated the binding.
        if (!::binding.isInitialized) {
            return
        }

        if (session.isLoggedIn()) {
            tampilkanCache()
            refreshDashboard()
        }
    }

    override fun onStart() {
        super.onStart()
        if (!::binding.isInitialized) {
            return
        }

        if (session.isLoggedIn()) {
            startSessionWatcher()
        }
    }

    override fun onStop() {
        sessionWatchJob?.cancel()
        sessionWatchJob = null
        super.onStop()
    }

    /**
     * Fills every field from the session with placeholders for blanks. The text fallback is shown
     * before any logo loads, and a successful download replaces it later.
     */
    private fun tampilkanCache() {
        val mosqueName = session.mosqueName.ifBlank { "Nama Masjid" }
        val city = session.mosqueCity
        val province = session.mosqueProvince
        val userName = session.userName.ifBlank { "User" }
        val role = normalisasiRole(session.userRole)

        binding.tvMosqueName.text = mosqueName
        binding.tvMosqueLocation.text = lokasiText(city, province)
        binding.tvUserName.text = userName
        binding.tvUserRole.text = role

        applyRolePermissions(role)

        tampilkanLogoFallback()

        val cachedLogoUrl = session.mosqueLogoUrl
        if (cachedLogoUrl.isNotBlank()) {
            loadLogo(cachedLogoUrl)
        }
    }

    /**
     * Each menu item opens its own screen. The two items that applyRolePermissions disables stay
     * wired here, but a disabled view does not pass clicks to its listener.
     */
    private fun setupActions() {
        binding.actionLogout.setOnClickListener {
            logout()
        }

        binding.menuTvPlayer.setOnClickListener {
            startActivity(Intent(this, Code_tv_player::class.java))
        }

        binding.menuLiveStreaming.setOnClickListener {
            startActivity(Intent(this, Code_live::class.java))
        }

        binding.menuRunningText.setOnClickListener {
            startActivity(Intent(this, Code_running_text::class.java))
        }

        binding.menuMedia.setOnClickListener {
            startActivity(Intent(this, Code_media::class.java))
        }

        binding.menuPrayerSchedule.setOnClickListener {
            startActivity(Intent(this, Code_jadwal_shalat::class.java))
        }

        binding.menuUserAccount.setOnClickListener {
            startActivity(Intent(this, Code_user_account::class.java))
        }

        binding.menuMosqueProfile.setOnClickListener {
            startActivity(Intent(this, Code_profile::class.java))
        }

        binding.menuMosqueList.setOnClickListener {
            startActivity(Intent(this, Code_mosque_list::class.java))
        }

        binding.menuManualBook.setOnClickListener {
            startActivity(Intent(this, Code_manual_book::class.java))
        }

        binding.menuDonation.setOnClickListener {
            startActivity(Intent(this, Code_donation::class.java))
        }
    }

    /**
     * OWNER enables both restricted menus, ADMIN enables only user accounts, and any other role
     * leaves both disabled.
     */
    private fun applyRolePermissions(role: String) {
        val isOwnerOrAdmin = role == "OWNER" || role == "ADMIN"
        val isOwner = role == "OWNER"

        setMenuEnabled(binding.menuUserAccount, isOwnerOrAdmin)
        setMenuEnabled(binding.menuMosqueProfile, isOwner)
    }

    private fun setMenuEnabled(view: View, isEnabled: Boolean) {
        view.isEnabled = isEnabled
        view.isClickable = isEnabled
        view.isFocusable = isEnabled
        // A disabled item is dimmed to 35% opacity, not hidden, so the menu layout keeps its
        // shape.
        view.alpha = if (isEnabled) 1f else 0.35f
    }

    private fun menuBelumTersedia(menuName: String) {
        Toast.makeText(this, "$menuName akan dikerjakan pada tahap berikutnya", Toast.LENGTH_SHORT).show()
    }

    private fun startSessionWatcher() {
        // onStart can run many times. This check keeps only one watcher loop alive.
        if (sessionWatchJob?.isActive == true) {
            return
        }

        sessionWatchJob = lifecycleScope.launch {
            while (isActive) {
                // The wait comes before the first check, because onCreate or onResume has just
                // refreshed the data.
                delay(30_000)
                // Stops the loop once a logout or a rejected refresh has cleared the session.
                if (!session.isLoggedIn()) {
                    return@launch
                }
                validasiSessionAktif()
            }
        }
    }

    /**
     * Uses the stored access token, or gets a new one if none is stored. If neither is available
     * it skips this round without error.
     */
    private suspend fun validasiSessionAktif() {
        val token = session.accessToken ?: refreshAccessToken() ?: return

        try {
            authRepository.me(token)
        } catch (e: HttpException) {
            // The new token from this refresh is not used here. saveTokens has already stored it,
            // so the next round reads it from the session.
            if (e.code() == 401) {
                refreshAccessToken()
            }
        } catch (_: IOException) {
            // Tetap biarkan user bekerja.
        } catch (_: Throwable) {
            // Validasi otomatis tidak boleh menutup aplikasi.
        }
    }

    private fun refreshDashboard() {
        lifecycleScope.launch {
            // Same token order as the watcher: the stored token first, then a refresh, otherwise
            // give up and keep the cached view.
            val token = session.accessToken ?: refreshAccessToken() ?: return@launch

            try {
                ambilDataDashboard(token)
            } catch (e: HttpException) {
                // Only a 401 leads to one refresh and one retry. Other HTTP errors leave the
                // cached data on screen.
                if (e.code() == 401) {
                    val newToken = refreshAccessToken() ?: return@launch
                    try {
                        ambilDataDashboard(newToken)
                    } catch (_: Throwable) {
                        // Data cache tetap ditampilkan, gagal refresh tidak menutup halaman.
                    }
                }
            } catch (_: IOException) {
                // Offline: cache tetap dipakai.
            } catch (_: Throwable) {
                // Agar dashboard tidak pernah close karena error data.
            }
        }
    }

    /**
     * me and profile are called in order, and profile is still requested when me reports no
     * success. An HttpException from either call goes up to refreshDashboard's retry logic.
     */
    private suspend fun ambilDataDashboard(accessToken: String) {
        val meResponse = authRepository.me(accessToken)

        if (meResponse.success) {
            session.saveAuthResponse(meResponse)

            // A blank or missing full_name falls back to the cached name, then to "User".
            binding.tvUserName.text = meResponse.user?.full_name?.takeIf { it.isNotBlank() }
                ?: session.userName.ifBlank { "User" }

            // The role from the server wins, and the session role is used only when the response
            // has none. Permissions are applied again, so a role change on the server updates the
            // menus.
            val role = normalisasiRole(meResponse.user?.role ?: session.userRole)
            binding.tvUserRole.text = role
            applyRolePermissions(role)

            meResponse.mosque?.name?.takeIf { it.isNotBlank() }?.let {
                binding.tvMosqueName.text = it
            }
        }

        val profileResponse = authRepository.profile(accessToken)
        if (profileResponse.success && profileResponse.profile != null) {
            tampilkanProfile(profileResponse.profile)
        }
    }

    /**
     * The profile is saved to the session before the views are filled, so the name fallback below
     * reads the session after saveProfile has run.
     */
    private fun tampilkanProfile(profile: MosqueProfile) {
        session.saveProfile(profile)

        binding.tvMosqueName.text = profile.name?.takeIf { it.isNotBlank() }
            ?: session.mosqueName.ifBlank { "Nama Masjid" }

        binding.tvMosqueLocation.text = lokasiText(
            city = profile.city.orEmpty(),
            province = profile.province.orEmpty()
        )

        // A blank logo path hides any earlier logo and shows the text fallback.
        val logoPath = profile.logo_url?.trim().orEmpty()
        if (logoPath.isBlank()) {
            tampilkanLogoFallback()
        } else {
            loadLogo(logoPath)
        }
    }

    /**
     * Returns the new access token, or null when another refresh is running, no refresh token is
     * stored, or the server does not return both tokens. A caller that gets null never waits for
     * the other refresh.
     */
    private suspend fun refreshAccessToken(): String? {
        if (isRefreshingSession) {
            return null
        }

        val refreshToken = session.refreshToken ?: return null
        isRefreshingSession = true

        return try {
            val refreshResponse = authRepository.refresh(refreshToken)
            val newAccessToken = refreshResponse.access_token
            val newRefreshToken = refreshResponse.refresh_token

            // Tokens are saved only when both are present and non-blank, so a partial response
            // leaves the stored pair unchanged.
            if (refreshResponse.success && !newAccessToken.isNullOrBlank() && !newRefreshToken.isNullOrBlank()) {
                session.saveTokens(newAccessToken, newRefreshToken)
                newAccessToken
            } else {
                null
            }
        } catch (e: HttpException) {
            // These codes mean the refresh token itself is refused, so the session is ended.
            // Network failures and other codes keep the session for a later try.
            if (e.code() == 400 || e.code() == 401 || e.code() == 403) {
                session.clearSession()
                kembaliKeLogin()
            }
            null
        } catch (_: Throwable) {
            null
        } finally {
            // Runs on every exit path, including cancellation, so a failed refresh never blocks
            // later ones.
            isRefreshingSession = false
        }
    }

    private fun logout() {
        if (isLoggingOut) {
            return
        }
        isLoggingOut = true

        // The refresh token is read before clearSession, which removes it. The server call to
        // revoke it runs after navigating away and cannot hold up logout; it runs outside this
        // screen's scope, which ends when the screen is destroyed.
        val refreshToken = session.refreshToken
        session.clearSession()
        kembaliKeLogin()

        if (!refreshToken.isNullOrBlank()) {
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    authRepository.logout(refreshToken)
                } catch (_: Throwable) {
                    // Logout API tidak boleh mengganggu navigasi lokal.
                }
            }
        }
    }

    /**
     * Both logout and a refused refresh can call this. The isFinishing check lets only the first
     * call start the login screen.
     */
    private fun kembaliKeLogin() {
        if (isFinishing) return

        val intent = Intent(this, Code_login::class.java).apply {
            // Clearing the task removes this screen from the back stack, so Back cannot return to
            // the dashboard after logout.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }

    /**
     * Trims and upper-cases before matching: " admin " gives "ADMIN", and null or any unknown
     * value such as "superadmin" gives "USER".
     */
    private fun normalisasiRole(roleRaw: String?): String {
        return when (roleRaw?.trim()?.uppercase()) {
            "OWNER" -> "OWNER"
            "ADMIN" -> "ADMIN"
            else -> "USER"
        }
    }

    /**
     * Joins only the parts that are present: " Bandung " and "" give "Bandung", and both blank
     * give the placeholder text.
     */
    private fun lokasiText(city: String, province: String): String {
        val cleanCity = city.trim()
        val cleanProvince = province.trim()

        return when {
            cleanCity.isNotBlank() && cleanProvince.isNotBlank() -> "$cleanCity - $cleanProvince"
            cleanCity.isNotBlank() -> cleanCity
            cleanProvince.isNotBlank() -> cleanProvince
            else -> "Lokasi belum diisi"
        }
    }

    private fun tampilkanLogoFallback() {
        // A logo download still running would otherwise replace the fallback when it ends.
        logoJob?.cancel()
        binding.ivMosqueLogo.setImageDrawable(null)
        binding.ivMosqueLogo.visibility = View.GONE
        binding.tvMosqueLogoFallback.visibility = View.VISIBLE
    }

    /**
     * Only the latest call's download can reach the views, because it cancels the previous one. A
     * path that absoluteUrl cannot resolve shows the fallback instead.
     */
    private fun loadLogo(logoPath: String) {
        val logoUrl = RetrofitClient.absoluteUrl(logoPath)
        if (logoUrl == null) {
            tampilkanLogoFallback()
            return
        }

        logoJob?.cancel()
        logoJob = lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                downloadBitmap(logoUrl)
            }

            // A failed download or image that cannot be decoded gives null, which shows the text
            // fallback rather than an empty image view.
            if (bitmap == null) {
                tampilkanLogoFallback()
                return@launch
            }

            // The logo is drawn at a fixed 320 px square, whatever size the source image is.
            val circleBitmap = circleCrop(bitmap, 320)
            binding.ivMosqueLogo.setImageBitmap(circleBitmap)
            binding.tvMosqueLogoFallback.visibility = View.GONE
            binding.ivMosqueLogo.visibility = View.VISIBLE
        }
    }

    /**
     * Called on the IO dispatcher. Any connection or decode failure, or a status outside 200 to
     * 299, returns null, and the connection is closed in every case.
     */
    private fun downloadBitmap(urlString: String): Bitmap? {
        var connection: HttpURLConnection? = null

        return try {
            connection = URL(urlString).openConnection() as HttpURLConnection
            // Each 8 second limit applies to connecting and to each read separately, so a stalled
            // server cannot hold the coroutine indefinitely.
            connection.connectTimeout = 8000
            connection.readTimeout = 8000
            connection.instanceFollowRedirects = true
            connection.doInput = true
            connection.connect()

            if (connection.responseCode !in 200..299) {
                null
            } else {
                connection.inputStream.use { input ->
                    BitmapFactory.decodeStream(input)
                }
            }
        } catch (_: Throwable) {
            null
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Scales the shorter side of the source to size and centers it. For example, a 640x480 image
     * with size 320 gets scale 0.667, so it becomes about 427x320 and shifts about -53 px in x.
     * The circle then shows the middle square of the image.
     */
    private fun circleCrop(source: Bitmap, size: Int): Bitmap {
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        // CLAMP only matters at the edges. The scaled image already covers the whole square, so
        // the circle never samples past it.
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)

        val sourceSize = minOf(source.width, source.height)
        val scale = size.toFloat() / sourceSize.toFloat()

        val matrix = Matrix().apply {
            setScale(scale, scale)
            postTranslate(
                (size - (source.width * scale)) / 2f,
                (size - (source.height * scale)) / 2f
            )
        }

        shader.setLocalMatrix(matrix)
        paint.shader = shader

        val radius = size / 2f
        canvas.drawCircle(radius, radius, radius, paint)
        return output
    }
}
