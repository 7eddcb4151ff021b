/*
 * Shows and edits the mosque profile of a logged-in session. On start it fills the fields from
 * cached session values, then fetches the live profile, which overwrites both the fields and the
 * cache. Server calls go through authorizedRequest, which supplies an access token and retries
 * once with a refreshed token after a 401; a rejected refresh clears the session and opens the
 * login screen. Coordinates come back from the Code_set_lokasi activity, and saving validates the
 * form and closes the screen on success. A logo change turns the picked image into a temporary PNG
 * or WebP file, uploads it, reloads the profile and deletes the file, while the shown logo is
 * downloaded off the main thread and drawn as a circle.
 */
package com.rennovel.masjidremote

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Shader
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Patterns
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutProfileBinding
import com.rennovel.masjidremote.model.MosqueProfile
import com.rennovel.masjidremote.model.ProfileUpdateRequest
import com.rennovel.masjidremote.network.RetrofitClient
import com.rennovel.masjidremote.repository.AuthRepository
import androidx.activity.result.contract.ActivityResultContracts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONObject
import retrofit2.HttpException
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class Code_profile : AppCompatActivity() {
    private lateinit var binding: LayoutProfileBinding
    private lateinit var session: SessionManager
    /**
     * Lazy, so the repository is only built the first time a token refresh is needed.
     */
    internal val authRepository by lazy { AuthRepository(RetrofitClient.apiService) }

    /**
     * Lets only one token refresh run at a time; a caller arriving while one is running gets null
     * at once instead of waiting for it.
     */
    private var isRefreshingSession = false
    /**
     * Set before the save coroutine starts and cleared in its finally block, so a second tap on
     * save does nothing while a request is in flight.
     */
    private var isSaving = false
    /**
     * Guards the upload the same way isSaving guards saving, and the change-logo click also checks
     * it before opening the picker.
     */
    private var isUploadingLogo = false
    /**
     * The current logo download, kept so that a newer load or the fallback can cancel it before an
     * older result overwrites the image.
     */
    private var logoJob: Job? = null

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * activity starts. Non-blank coordinates always replace the fields, but province and city are
     * only filled into empty fields, so values the user typed survive.
     */
    private val locationLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult

            val data = result.data ?: return@registerForActivityResult
            // A missing extra becomes an empty string and leaves the field unchanged; text such as
            // "-6.2 (approx)" is reduced to "-6.2".
            val latitude = coordinateOnly(data.getStringExtra(Code_set_lokasi.EXTRA_LATITUDE).orEmpty())
            val longitude = coordinateOnly(data.getStringExtra(Code_set_lokasi.EXTRA_LONGITUDE).orEmpty())
            val province = data.getStringExtra(Code_set_lokasi.EXTRA_PROVINCE).orEmpty().trim()
            val city = data.getStringExtra(Code_set_lokasi.EXTRA_CITY).orEmpty().trim()

            if (latitude.isNotBlank()) binding.etLatitude.setText(latitude)
            if (longitude.isNotBlank()) binding.etLongitude.setText(longitude)
            if (binding.etProvince.text.isNullOrBlank() && province.isNotBlank()) {
                binding.etProvince.setText(province)
            }
            if (binding.etCity.text.isNullOrBlank() && city.isNotBlank()) {
                binding.etCity.setText(city)
            }
        }

    /**
     * The picker returns null when the user cancels, and then no upload starts.
     */
    private val logoPicker =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) uploadLogo(uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        session = SessionManager(this)
        // Checked before inflating, so a logged-out user never sees the form; binding is never
        // initialised on this path, so nothing below may run.
        if (!session.isLoggedIn()) {
            kembaliKeLogin()
            return
        }

        binding = LayoutProfileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        // Cached values are shown first so the screen is not empty while loadProfile waits for the
        // server.
        setupActions()
        tampilkanCacheAwal()
        loadProfile()
    }

    private fun setupActions() {
        binding.actionDashboard.setOnClickListener { finish() }
        binding.tvChangeLogo.setOnClickListener {
            // Mengizinkan JPEG, PNG, dan WebP.
            if (!isUploadingLogo) {
                logoPicker.launch(arrayOf("image/jpeg", "image/png", "image/webp"))
            }
        }
        binding.btnSetLocation.setOnClickListener { bukaSetLokasi() }
        binding.btnSave.setOnClickListener { simpanProfile() }
    }

    /**
     * Only the name, province, city and logo come from the cache; the other fields stay empty
     * until the live profile arrives.
     */
    private fun tampilkanCacheAwal() {
        binding.etMosqueName.setText(session.getMosqueName())
        binding.etProvince.setText(session.getMosqueProvince())
        binding.etCity.setText(session.getMosqueCity())
        tampilkanLogoFallback()
        session.getMosqueLogoUrl()?.takeIf { it.isNotBlank() }?.let(::loadLogo)
    }

    private fun loadProfile() {
        lifecycleScope.launch {
            try {
                // A null result means no usable token could be obtained, and loading stops
                // quietly; the refresh step may already have sent the user to login.
                val response = authorizedRequest(LoadProfileResponse(this@Code_profile)::invoke)
                    ?: return@launch

                val profile = response.profile
                // An unsuccessful response or a missing profile leaves the cached values on screen
                // with no message.
                if (response.success && profile != null) {
                    tampilkanProfile(profile)
                }
            } catch (error: HttpException) {
                tampilkanHttpError(error)
            } catch (_: IOException) {
                Toast.makeText(
                    this@Code_profile,
                    "Tidak dapat terhubung ke server",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (_: Throwable) {
                Toast.makeText(this@Code_profile, "Gagal memuat profil", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun tampilkanProfile(profile: MosqueProfile) {
        // The cache is updated first, so the next opening of the screen starts from the values the
        // server returned.
        session.saveProfile(profile)

        binding.etMosqueName.setText(profile.name.orEmpty())
        // A null coordinate becomes empty text; a value of -6.2 is shown as "-6.2".
        binding.etLatitude.setText(profile.latitude?.toString().orEmpty())
        binding.etLongitude.setText(profile.longitude?.toString().orEmpty())
        binding.etAddress.setText(profile.address.orEmpty())
        binding.etProvince.setText(profile.province.orEmpty())
        binding.etCity.setText(profile.city.orEmpty())
        binding.etPostalCode.setText(profile.postal_code.orEmpty())
        binding.etWhatsapp.setText(profile.whatsapp.orEmpty())
        binding.etEmail.setText(profile.email.orEmpty())

        // A blank or null logo path hides the image and cancels any download that is still
        // running.
        val logoPath = profile.logo_url?.trim().orEmpty()
        if (logoPath.isBlank()) {
            tampilkanLogoFallback()
        } else {
            loadLogo(logoPath)
        }
    }

    private fun bukaSetLokasi() {
        // Tells the picker whether to ask for province and city, only when those fields are empty,
        // which matches the rule in the result handler.
        val needProvince = binding.etProvince.text.isNullOrBlank()
        val needCity = binding.etCity.text.isNullOrBlank()

        val currentLatitude = coordinateOnly(binding.etLatitude.text?.toString().orEmpty())
            .toDoubleOrNull()
        val currentLongitude = coordinateOnly(binding.etLongitude.text?.toString().orEmpty())
            .toDoubleOrNull()

        val intent = Intent(this, Code_set_lokasi::class.java).apply {
            putExtra(Code_set_lokasi.EXTRA_NEED_PROVINCE, needProvince)
            putExtra(Code_set_lokasi.EXTRA_NEED_CITY, needCity)

            // The starting position is sent only when both values parse and lie in range; a
            // latitude of "95" drops both extras.
            if (currentLatitude != null && currentLongitude != null &&
                currentLatitude in -90.0..90.0 &&
                currentLongitude in -180.0..180.0
            ) {
                putExtra(Code_set_lokasi.EXTRA_INITIAL_LATITUDE, currentLatitude)
                putExtra(Code_set_lokasi.EXTRA_INITIAL_LONGITUDE, currentLongitude)
            }
        }

        locationLauncher.launch(intent)
    }

    private fun coordinateOnly(value: String): String {
        // Returns the first signed number in the text, or an empty string: "12.5abc" gives "12.5",
        // "lat 1, 2" gives "1", "12." gives "12" and "abc" gives "".
        return Regex("""-?\d+(?:\.\d+)?""").find(value)?.value.orEmpty()
    }

    private fun simpanProfile() {
        if (isSaving) return

        // Every field is trimmed; address, province, city and postal code may be blank and are
        // then sent as empty strings.
        val mosqueName = binding.etMosqueName.text?.toString()?.trim().orEmpty()
        val latitudeText = binding.etLatitude.text?.toString()?.trim().orEmpty()
        val longitudeText = binding.etLongitude.text?.toString()?.trim().orEmpty()
        val address = binding.etAddress.text?.toString()?.trim().orEmpty()
        val province = binding.etProvince.text?.toString()?.trim().orEmpty()
        val city = binding.etCity.text?.toString()?.trim().orEmpty()
        val postalCode = binding.etPostalCode.text?.toString()?.trim().orEmpty()
        val whatsapp = binding.etWhatsapp.text?.toString()?.trim().orEmpty()
        val email = binding.etEmail.text?.toString()?.trim().orEmpty()

        // Old errors are cleared first, and all three checks run before returning, so every
        // problem is shown at once and fields that were corrected lose their message.
        binding.tilMosqueName.error = null
        binding.tilWhatsapp.error = null
        binding.tilEmail.error = null

        var valid = true
        if (mosqueName.isBlank()) {
            binding.tilMosqueName.error = "Nama masjid wajib diisi"
            valid = false
        }
        if (whatsapp.isBlank()) {
            binding.tilWhatsapp.error = "No. WhatsApp wajib diisi"
            valid = false
        }
        if (email.isBlank()) {
            binding.tilEmail.error = "Email wajib diisi"
            valid = false
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            binding.tilEmail.error = "Format email tidak valid"
            valid = false
        }
        if (!valid) return

        // Unlike bukaSetLokasi, this parses the raw field without coordinateOnly, so text with
        // extra characters counts as not set; "-6.2" passes, while "" or "-6.2 S" shows the
        // set-location toast.
        val latitude = latitudeText.toDoubleOrNull()
        val longitude = longitudeText.toDoubleOrNull()
        if (latitude == null || longitude == null ||
            latitude !in -90.0..90.0 || longitude !in -180.0..180.0
        ) {
            Toast.makeText(this, "Silakan set lokasi masjid terlebih dahulu", Toast.LENGTH_SHORT).show()
            return
        }

        val request = ProfileUpdateRequest(
            name = mosqueName,
            address = address,
            province = province,
            city = city,
            postal_code = postalCode,
            latitude = latitude,
            longitude = longitude,
            whatsapp = whatsapp,
            email = email
        )

        // Cleared again in the finally block on every exit, including the early return when no
        // token is available.
        isSaving = true
        binding.btnSave.isEnabled = false

        lifecycleScope.launch {
            try {
                val response = authorizedRequest(SimpanProfileResponse(this@Code_profile, request)::invoke)
                    ?: return@launch

                // A successful save is shown and cached through tampilkanProfile before the screen
                // closes; on failure the server's message is preferred, then its error, then a
                // fixed text.
                if (response.success && response.profile != null) {
                    tampilkanProfile(response.profile)
                    Toast.makeText(
                        this@Code_profile,
                        "Profil berhasil disimpan",
                        Toast.LENGTH_SHORT
                    ).show()
                    finish()
                } else {
                    val message = response.message ?: response.error ?: "Gagal menyimpan profil"
                    Toast.makeText(this@Code_profile, message, Toast.LENGTH_SHORT).show()
                }
            } catch (error: HttpException) {
                tampilkanHttpError(error)
            } catch (_: IOException) {
                Toast.makeText(
                    this@Code_profile,
                    "Tidak dapat terhubung ke server",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (_: Throwable) {
                Toast.makeText(this@Code_profile, "Gagal menyimpan profil", Toast.LENGTH_SHORT).show()
            } finally {
                isSaving = false
                binding.btnSave.isEnabled = true
            }
        }
    }

    private fun uploadLogo(uri: Uri) {
        // The flag and the disabled label are set before the coroutine starts, so a second pick
        // cannot start a parallel upload.
        if (isUploadingLogo) return

        isUploadingLogo = true
        binding.tvChangeLogo.isEnabled = false
        binding.tvChangeLogo.text = "Mengunggah..."
        // Declared outside the try so the finally block can delete the temporary file whatever
        // step fails; it stays null when preparation itself throws.
        var preparedPayload: LogoUploadPayload? = null

        lifecycleScope.launch {
            try {
                // Preparation reads the image and writes a file, so it runs on the IO dispatcher
                // instead of the main thread.
                val payload = withContext(Dispatchers.IO) { PrepareLogoUpload(this@Code_profile, uri)() }
                preparedPayload = payload

                // Only the absence of an exception is used here; a null result means no token, and
                // the return still runs the finally block.
                authorizedRequest(UploadLogo(this@Code_profile, payload)::invoke) ?: return@launch

                // The reload has its own try, so a failure after the upload has completed does not
                // turn the success message into an error.
                try {
                    val profileResponse = authorizedRequest(UploadLogoProfileResponse(this@Code_profile)::invoke)
                    if (profileResponse?.success == true && profileResponse.profile != null) {
                        tampilkanProfile(profileResponse.profile)
                    }
                } catch (_: Throwable) {
                    // Upload sudah berhasil; kegagalan memuat ulang profil diabaikan.
                }

                Toast.makeText(
                    this@Code_profile,
                    "Logo berhasil diubah",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (_: UnsupportedLogoException) {
                Toast.makeText(
                    this@Code_profile,
                    "Gunakan gambar JPG, PNG, atau WEBP",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (error: HttpException) {
                // Upload HTTP errors use the logo-specific mapping, which reads the server's error
                // code from the response body.
                tampilkanLogoHttpError(error)
            } catch (_: IOException) {
                Toast.makeText(
                    this@Code_profile,
                    "Tidak dapat mengunggah logo",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (_: Throwable) {
                Toast.makeText(
                    this@Code_profile,
                    "Gagal mengunggah logo",
                    Toast.LENGTH_SHORT
                ).show()
            } finally {
                // Runs after success and after any failure, so no prepared temporary file stays in
                // the cache directory.
                preparedPayload?.file?.delete()
                isUploadingLogo = false
                binding.tvChangeLogo.isEnabled = true
                binding.tvChangeLogo.text = "Ubah Logo"
            }
        }
    }

    /**
     * The type comes from the content resolver, not from the file name, and an unknown type
     * becomes "" and is rejected. PNG is copied byte for byte, while JPEG and WebP are decoded,
     * shrunk to fit LOGO_MAX_DIMENSION and re-encoded as WebP at LOGO_WEBP_QUALITY.
     */
    internal fun prepareLogoUpload(uri: Uri): LogoUploadPayload {
        val sourceMimeType = contentResolver.getType(uri).orEmpty().lowercase().trim()
        if (sourceMimeType !in setOf("image/jpeg", "image/png", "image/webp")) {
            throw UnsupportedLogoException()
        }

        if (sourceMimeType == "image/png") {
            // Temporary files go into cacheDir; this method deletes them on failure, and
            // uploadLogo deletes them after the upload.
            val pngFile = File.createTempFile("mosque_logo_", ".png", cacheDir)
            return try {
                // A null stream becomes an IOException, and use closes both streams even when the
                // copy fails.
                contentResolver.openInputStream(uri)?.use { input ->
                    pngFile.outputStream().use { output -> input.copyTo(output) }
                } ?: throw IOException("Tidak dapat membaca gambar")

                // An empty copy is rejected here instead of being sent to the server.
                if (!pngFile.exists() || pngFile.length() <= 0L) {
                    throw IOException("File PNG kosong")
                }

                val requestBody = pngFile.asRequestBody("image/png".toMediaType())
                // Sent as the multipart form field "logo", using the temporary file's name.
                val part = MultipartBody.Part.createFormData(
                    "logo",
                    pngFile.name,
                    requestBody
                )
                LogoUploadPayload(file = pngFile, part = part)
            } catch (error: Throwable) {
                pngFile.delete()
                throw error
            }
        }

        // Decoding happens before the output file is created, so a decode failure leaves no
        // temporary file behind.
        val bitmap = decodeLogoBitmap(uri)
        val outputFile = File.createTempFile("mosque_logo_", ".webp", cacheDir)
        return try {
            outputFile.outputStream().use { output ->
                val compressed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    bitmap.compress(
                        Bitmap.CompressFormat.WEBP_LOSSY,
                        LOGO_WEBP_QUALITY,
                        output
                    )
                } else {
                    @Suppress("DEPRECATION")
                    bitmap.compress(
                        Bitmap.CompressFormat.WEBP,
                        LOGO_WEBP_QUALITY,
                        output
                    )
                }
                // compress reports failure by returning false; turning that into an IOException
                // sends it through the delete-and-rethrow path.
                if (!compressed) throw IOException("Gagal mengompres gambar")
            }

            if (!outputFile.exists() || outputFile.length() <= 0L) {
                throw IOException("Hasil kompresi gambar kosong")
            }

            val requestBody = outputFile.asRequestBody("image/webp".toMediaType())
            val part = MultipartBody.Part.createFormData(
                "logo",
                outputFile.name,
                requestBody
            )
            LogoUploadPayload(file = outputFile, part = part)
        } catch (error: Throwable) {
            outputFile.delete()
            throw error
        } finally {
            // The bitmap is recycled on every path, because its pixels are no longer needed once
            // they have been written to the file or the attempt has failed.
            bitmap.recycle()
        }
    }

    /**
     * From API 28 the image is shrunk while it is being decoded; older versions decode with
     * BitmapFactory and scale afterwards.
     */
    private fun decodeLogoBitmap(uri: Uri): Bitmap {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val source = ImageDecoder.createSource(contentResolver, uri)
            return ImageDecoder.decodeBitmap(
                source
            ) { imageDecoder, info, _ ->
                imageDecoder.allocator = ImageDecoder.ALLOCATOR_SOFTWARE
                val width = info.size.width
                val height = info.size.height
                if (width <= 0 || height <= 0) {
                    throw IOException("Ukuran gambar tidak valid")
                }

                // Capped at 1 so small images keep their size; a 4000x3000 image gives min(1,
                // 0.48, 0.64) = 0.48 and decodes at 1920x1440.
                val scale = minOf(
                    1f,
                    LOGO_MAX_DIMENSION / width.toFloat(),
                    LOGO_MAX_DIMENSION / height.toFloat()
                )
                if (scale < 1f) {
                    imageDecoder.setTargetSize(
                        (width * scale).toInt().coerceAtLeast(1),
                        (height * scale).toInt().coerceAtLeast(1)
                    )
                }
            }
        }

        // Reached only below API 28.
        return decodeLogoBitmapLegacy(uri)
    }

    @Suppress("DEPRECATION")
    private fun decodeLogoBitmapLegacy(uri: Uri): Bitmap {
        // The first pass reads only the dimensions, so the full image is not decoded yet.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { input ->
            // Dengan inJustDecodeBounds hasil decode selalu null; yang dipakai hanya ukuran di bounds.
            BitmapFactory.decodeStream(input, null, bounds)
            true
        } ?: throw IOException("Tidak dapat membaca gambar")

        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw IOException("Ukuran gambar tidak valid")
        }

        // The sample size doubles until both sides are at most 3840; for 8000x6000 it goes 1, 2,
        // 4, giving a 2000x1500 decode.
        var sampleSize = 1
        while (
            bounds.outWidth / sampleSize > LOGO_MAX_DIMENSION * 2 ||
            bounds.outHeight / sampleSize > LOGO_MAX_DIMENSION * 2
        ) {
            sampleSize *= 2
        }

        val options = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
            inPreferredConfig = Bitmap.Config.ARGB_8888
        }
        // The elvis operator covers both a null stream and a null decode result, which
        // BitmapFactory returns for data it cannot read.
        val decoded = contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input, null, options)
        } ?: throw IOException("Tidak dapat membaca gambar")

        // Exact scaling after sampling: 2000x1500 gives a scale of 0.96 and ends at 1920x1440.
        val scale = minOf(
            1f,
            LOGO_MAX_DIMENSION / decoded.width.toFloat(),
            LOGO_MAX_DIMENSION / decoded.height.toFloat()
        )
        if (scale >= 1f) return decoded

        val scaled = Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * scale).toInt().coerceAtLeast(1),
            (decoded.height * scale).toInt().coerceAtLeast(1),
            true
        )
        // createScaledBitmap can return the same instance, so the source is only recycled when a
        // new bitmap was made.
        if (scaled !== decoded) decoded.recycle()
        return scaled
    }

    /**
     * Uses the stored access token, or refreshes when none is stored, and returns null when
     * neither gives one. Only a 401 triggers one refresh and one retry; a second 401 and every
     * other HTTP error propagate to the caller.
     */
    private suspend fun <T> authorizedRequest(
        request: suspend (String) -> T
    ): T? {
        val token = session.getAccessToken() ?: refreshAccessToken() ?: return null
        try {
            return request(token)
        } catch (error: HttpException) {
            if (error.code() != 401) throw error
            val refreshedToken = refreshAccessToken() ?: return null
            return request(refreshedToken)
        }
    }

    /**
     * Succeeds only when the response reports success and both new tokens are non-blank; both are
     * saved together. A 400, 401 or 403 from the refresh ends the session and opens login, while
     * other failures return null and keep the session.
     */
    private suspend fun refreshAccessToken(): String? {
        if (isRefreshingSession) return null
        val refreshToken = session.getRefreshToken() ?: return null
        isRefreshingSession = true
        try {
            val response = authRepository.refresh(refreshToken)
            val accessToken = response.access_token
            val newRefreshToken = response.refresh_token
            if (response.success && !accessToken.isNullOrBlank() && !newRefreshToken.isNullOrBlank()) {
                session.saveTokens(accessToken, newRefreshToken)
                return accessToken
            }
            return null
        } catch (error: HttpException) {
            if (error.code() == 401 || error.code() == 403 || error.code() == 400) {
                session.clearSession()
                kembaliKeLogin()
            }
            return null
        } catch (_: Throwable) {
            return null
        } finally {
            // Reset in finally, so a thrown error cannot leave later refreshes blocked.
            isRefreshingSession = false
        }
    }

    private fun tampilkanLogoHttpError(error: HttpException) {
        // The error body is read once and parsed as JSON; a missing body, invalid JSON or an
        // absent "error" field gives "", which falls back to the status code.
        val serverError = runCatching {
            error.response()?.errorBody()?.string().orEmpty().takeIf { it.isNotBlank() }?.let {
                JSONObject(it).optString("error").trim()
            }.orEmpty()
        }.getOrDefault("")

        // Known server error codes are matched first. For an unknown code, the status code decides
        // before the raw text is shown: a 500 with {"error":"x"} shows "Upload logo gagal: x", and
        // a 500 with no body shows the HTTP 500 message.
        val message = when (serverError) {
            "logo_file_required",
            "logo_upload_invalid",
            "logo_file_empty" -> "File logo tidak dapat dibaca server"

            "logo_too_large" -> "Ukuran gambar terlalu besar untuk server"
            "logo_image_invalid",
            "logo_mime_invalid",
            "logo_mime_mismatch" -> "Format gambar logo tidak valid"

            "logo_source_too_large" -> "Ukuran gambar terlalu besar untuk server"
            "logo_image_decode_failed",
            "logo_image_process_failed",
            "logo_encode_failed" -> "Server gagal memproses gambar logo"

            "mosque_not_found" -> "Data masjid tidak ditemukan"
            "logo_storage_unavailable",
            "logo_storage_directory_create_failed",
            "logo_storage_directory_not_writable",
            "logo_storage_root_create_failed",
            "logo_store_failed" -> "Penyimpanan logo di server bermasalah"

            "logo_database_update_failed" -> "Logo gagal diperbarui ke database"
            "gd_webp_required" -> "Server belum mendukung kompresi WEBP"
            else -> when {
                error.code() == 401 -> "Sesi login tidak valid"
                error.code() == 403 -> "Hak akses upload logo tidak diizinkan"
                error.code() == 404 -> "Endpoint upload logo tidak ditemukan"
                error.code() == 413 -> "Ukuran gambar ditolak server"
                error.code() == 415 -> "Format gambar ditolak server"
                serverError.isNotBlank() -> "Upload logo gagal: $serverError"
                else -> "Upload logo gagal di server (HTTP ${error.code()})"
            }
        }
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    private fun tampilkanHttpError(error: HttpException) {
        // Any code not listed, including a 401 that is still returned after the retry, gets the
        // generic message.
        val message = when (error.code()) {
            403 -> "Hak akses tidak diizinkan"
            404 -> "Data profil tidak ditemukan"
            413 -> "Ukuran file terlalu besar"
            415 -> "Format gambar tidak didukung"
            else -> "Server gagal memproses permintaan"
        }
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun kembaliKeLogin() {
        // Returns early when the activity is already finishing, so the login screen is not started
        // twice.
        if (isFinishing) return

        val intent = Intent(this, Code_login::class.java).apply {
            // CLEAR_TASK together with NEW_TASK empties the back stack, so pressing back from
            // login cannot return to this screen.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        finish()
    }

    private fun tampilkanLogoFallback() {
        // A logo download still running would otherwise replace the fallback when it ends.
        logoJob?.cancel()
        binding.ivMosqueLogo.setImageDrawable(null)
        binding.ivMosqueLogo.visibility = android.view.View.GONE
        binding.tvMosqueLogoFallback.visibility = android.view.View.VISIBLE
    }

    private fun loadLogo(logoPath: String) {
        // When no absolute URL can be built, the fallback is shown and no download starts.
        val absoluteUrl = RetrofitClient.absoluteUrl(logoPath) ?: return tampilkanLogoFallback()
        logoJob?.cancel()
        // Launched in lifecycleScope, so the download is also cancelled when the activity is
        // destroyed.
        logoJob = lifecycleScope.launch {
            // A null bitmap means the logo could not be obtained, and the placeholder text is
            // shown instead.
            val logo = withContext(Dispatchers.IO) { LoadLogoBitmap(this@Code_profile, absoluteUrl)() }
            if (logo == null) {
                tampilkanLogoFallback()
                return@launch
            }

            binding.ivMosqueLogo.setImageBitmap(circleCrop(logo, size = 320))
            binding.tvMosqueLogoFallback.visibility = android.view.View.GONE
            binding.ivMosqueLogo.visibility = android.view.View.VISIBLE
        }
    }

    /**
     * Returns null for a non-2xx status, an undecodable body or any exception; connecting and
     * reading each time out after 8 seconds.
     */
    internal fun downloadBitmap(urlValue: String): Bitmap? {
        var connection: HttpURLConnection? = null
        return try {
            connection = URL(urlValue).openConnection() as HttpURLConnection
            connection.apply {
                connectTimeout = 8_000
                readTimeout = 8_000
                instanceFollowRedirects = true
                doInput = true
                connect()
            }

            val code = connection.responseCode
            val bitmap = if (code in 200..299) {
                // decodeStream returns null when the body is not an image, and use closes the
                // stream either way.
                connection.inputStream.use(BitmapFactory::decodeStream)
            } else {
                null
            }
            connection.disconnect()
            bitmap
        } catch (_: Throwable) {
            connection?.disconnect()
            null
        }
    }

    /**
     * Centre-crops the image into a circle of the given size, leaving the corners transparent. The
     * larger scale makes the shorter side fill the square: 640x480 into 320 gives a scale of
     * 0.667, a 427x320 image and dx of about -53, with dy of 0.
     */
    private fun circleCrop(source: Bitmap, size: Int): Bitmap {
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        val shader = BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        val scale = maxOf(
            size.toFloat() / source.width,
            size.toFloat() / source.height
        )
        val dx = (size - source.width * scale) / 2f
        val dy = (size - source.height * scale) / 2f
        shader.setLocalMatrix(
            Matrix().apply {
                setScale(scale, scale)
                postTranslate(dx, dy)
            }
        )
        paint.shader = shader
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint)
        return output
    }

    /**
     * The file travels with its multipart part, so the caller can delete it once the upload ends.
     */
    internal data class LogoUploadPayload(
        val file: File,
        val part: MultipartBody.Part
    )

    /**
     * Kept apart from IOException so an unsupported type gets its own message.
     */
    private class UnsupportedLogoException : Exception()

    companion object {
        /**
         * Largest side in pixels of an uploaded logo; the legacy decoder also uses twice this
         * value as its sampling limit.
         */
        private const val LOGO_MAX_DIMENSION = 1920
        /**
         * WebP quality from 0 to 100, used on both the API 30+ branch and the older branch.
         */
        private const val LOGO_WEBP_QUALITY = 85
    }
}
