/*
 * Registration screen that collects mosque and user details, gets coordinates from a location
 * screen, then obtains a Google ID token through Credential Manager and sends everything to the
 * auth repository. A save tap runs validateRegisterForm, then the kirimRegister coroutine, which
 * calls getCredential (with a fallback request) and then authRepository.register. It ends either
 * with a toast and a return to login, or with error mapping through tampilkanHttpError and
 * tampilkanErrorApi. The isSubmitting flag is changed only through setSubmitting and is read by
 * the click listeners, so a request in progress blocks repeat taps. Location data leaves through
 * bukaSetLokasi and returns through onActivityResult, and both pass coordinate text through
 * coordinateOnly.
 */
package com.rennovel.masjidremote

import android.content.Intent
import android.content.MutableContextWrapper
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import androidx.lifecycle.lifecycleScope
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.rennovel.masjidremote.databinding.LayoutRegisterBinding
import com.rennovel.masjidremote.network.RetrofitClient
import com.rennovel.masjidremote.repository.AuthRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException

class Code_register : AppCompatActivity() {

    /**
     * Assigned in onCreate before setupAction, so every listener and helper can rely on it;
     * touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var binding: LayoutRegisterBinding

    /**
     * Built on first access, which only happens when kirimRegister reaches the register call.
     */
    private val authRepository: AuthRepository by lazy {
        AuthRepository(RetrofitClient.apiService)
    }

    /**
     * True from the start of kirimRegister's coroutine until its finally block. The save and
     * set-location listeners check it so a second tap starts nothing, while cancel is blocked by
     * being disabled in setSubmitting.
     */
    private var isSubmitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LayoutRegisterBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setupAction()
    }

    private fun setupAction() {
        binding.btnCancel.setOnClickListener {
            kembaliKeLogin()
        }

        binding.btnSetLocation.setOnClickListener {
            if (!isSubmitting) bukaSetLokasi()
        }

        binding.btnSave.setOnClickListener {
            if (!isSubmitting) validateRegisterForm()
        }
    }

    /**
     * Reuses an existing Code_login in the back stack and clears screens above it, then finishes
     * this one; used both for cancel and after a successful registration.
     */
    private fun kembaliKeLogin() {
        val intent = Intent(this, Code_login::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(intent)
        finish()
    }

    private fun bukaSetLokasi() {
        val intent = Intent(this, Code_set_lokasi::class.java)
        // Tells the location screen whether province and city are still empty; a blank or null
        // field gives true.
        intent.putExtra(Code_set_lokasi.EXTRA_NEED_PROVINCE, binding.etProvince.text.isNullOrBlank())
        intent.putExtra(Code_set_lokasi.EXTRA_NEED_CITY, binding.etCity.text.isNullOrBlank())

        // Field text is cut to its first number before parsing, e.g. "-6.2088 S" becomes "-6.2088"
        // and then -6.2088; text with no digits gives "" and then null.
        val latitudeAsal = coordinateOnly(binding.etLatitude.text?.toString().orEmpty()).toDoubleOrNull()
        val longitudeAsal = coordinateOnly(binding.etLongitude.text?.toString().orEmpty()).toDoubleOrNull()

        // Initial coordinates are sent only when both parse and fall in range. For example,
        // latitude 95.0 fails -90..90, so neither extra is added and the location screen opens
        // without a start point.
        if (
            latitudeAsal != null &&
            longitudeAsal != null &&
            latitudeAsal in -90.0..90.0 &&
            longitudeAsal in -180.0..180.0
        ) {
            intent.putExtra(Code_set_lokasi.EXTRA_INITIAL_LATITUDE, latitudeAsal)
            intent.putExtra(Code_set_lokasi.EXTRA_INITIAL_LONGITUDE, longitudeAsal)
        }

        // The answer arrives in onActivityResult, matched by REQUEST_SET_LOCATION.
        startActivityForResult(intent, REQUEST_SET_LOCATION)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Other request codes, a cancelled result or missing data leave the fields as typed.
        if (requestCode == REQUEST_SET_LOCATION && resultCode == RESULT_OK && data != null) {
            val lat = coordinateOnly(data.getStringExtra(Code_set_lokasi.EXTRA_LATITUDE).orEmpty())
            val lng = coordinateOnly(data.getStringExtra(Code_set_lokasi.EXTRA_LONGITUDE).orEmpty())
            val prov = data.getStringExtra(Code_set_lokasi.EXTRA_PROVINCE).orEmpty()
            val city = data.getStringExtra(Code_set_lokasi.EXTRA_CITY).orEmpty()

            // Coordinates overwrite the fields whenever the result holds a number, while province
            // and city below are filled only when still empty, so typed values there survive.
            // Missing extras become "" and change nothing.
            if (lat.isNotBlank()) binding.etLatitude.setText(lat)
            if (lng.isNotBlank()) binding.etLongitude.setText(lng)
            if (binding.etProvince.text.isNullOrBlank() && prov.isNotBlank()) binding.etProvince.setText(prov)
            if (binding.etCity.text.isNullOrBlank() && city.isNotBlank()) binding.etCity.setText(city)
        }
    }

    /**
     * Returns the first signed decimal in value, or "" if there is none; commas and exponents are
     * not part of a match, so "1,5" yields "1" and "2e3" yields "2".
     */
    private fun coordinateOnly(value: String): String {
        val regex = Regex("-?\\d+(?:\\.\\d+)?")
        return regex.find(value)?.value.orEmpty()
    }

    private fun validateRegisterForm() {
        val namaMasjid = binding.etMosqueName.text?.toString()?.trim().orEmpty()
        val latitudeText = binding.etLatitude.text?.toString()?.trim().orEmpty()
        val longitudeText = binding.etLongitude.text?.toString()?.trim().orEmpty()
        val alamat = binding.etAddress.text?.toString()?.trim().orEmpty()
        val provinsi = binding.etProvince.text?.toString()?.trim().orEmpty()
        val kota = binding.etCity.text?.toString()?.trim().orEmpty()
        val kodePos = binding.etPostalCode.text?.toString()?.trim().orEmpty()
        val namaPengguna = binding.etFullName.text?.toString()?.trim().orEmpty()
        val noWaKetua = binding.etWhatsapp.text?.toString()?.trim().orEmpty()

        // Old errors are cleared first so a field fixed since the last attempt stops showing its
        // message.
        clearErrors()
        var hasError = false

        if (namaMasjid.isBlank()) {
            binding.tilMosqueName.error = "Nama masjid wajib diisi"
            hasError = true
        }

        if (latitudeText.isBlank()) {
            binding.tilLatitude.error = "Latitude wajib diisi"
            hasError = true
        }

        if (longitudeText.isBlank()) {
            binding.tilLongitude.error = "Longitude wajib diisi"
            hasError = true
        }

        if (alamat.isBlank()) {
            binding.tilAddress.error = "Alamat wajib diisi"
            hasError = true
        }

        if (provinsi.isBlank()) {
            binding.tilProvince.error = "Provinsi wajib diisi"
            hasError = true
        }

        if (kota.isBlank()) {
            binding.tilCity.error = "Kota/Kabupaten wajib diisi"
            hasError = true
        }

        if (kodePos.isBlank()) {
            binding.tilPostalCode.error = "Kode pos wajib diisi"
            hasError = true
        }

        if (namaPengguna.isBlank()) {
            binding.tilFullName.error = "Nama wajib diisi"
            hasError = true
        }

        if (noWaKetua.isBlank()) {
            binding.tilWhatsapp.error = "No. WhatsApp wajib diisi"
            hasError = true
        }

        // Parses the whole trimmed text, not coordinateOnly output, so "-6.2 S" is rejected below
        // as invalid; the value range is not checked here.
        val lat = latitudeText.toDoubleOrNull()
        val lng = longitudeText.toDoubleOrNull()

        // The blank check wins for an empty field, so each field shows at most one message.
        if (latitudeText.isNotBlank() && lat == null) {
            binding.tilLatitude.error = "Latitude tidak valid"
            hasError = true
        }

        if (longitudeText.isNotBlank() && lng == null) {
            binding.tilLongitude.error = "Longitude tidak valid"
            hasError = true
        }

        // All fields are checked before returning, so every problem shows at once rather than one
        // per tap.
        if (hasError) {
            Toast.makeText(this, "Lengkapi semua data registrasi", Toast.LENGTH_SHORT).show()
            return
        }

        // lat!! and lng!! cannot throw here: reaching this line means neither text was blank and
        // neither invalid check fired, so both parsed.
        kirimRegister(
            namaMasjid = namaMasjid,
            latitude = lat!!,
            longitude = lng!!,
            alamat = alamat,
            provinsi = provinsi,
            kota = kota,
            kodePos = kodePos,
            namaPengguna = namaPengguna,
            noWaKetua = noWaKetua
        )
    }

    /**
     * Resets the same nine layouts that validateRegisterForm can mark; keep the two lists
     * matching.
     */
    private fun clearErrors() {
        binding.tilMosqueName.error = null
        binding.tilLatitude.error = null
        binding.tilLongitude.error = null
        binding.tilAddress.error = null
        binding.tilProvince.error = null
        binding.tilCity.error = null
        binding.tilPostalCode.error = null
        binding.tilFullName.error = null
        binding.tilWhatsapp.error = null
    }

    private fun kirimRegister(
        namaMasjid: String,
        latitude: Double,
        longitude: Double,
        alamat: String,
        provinsi: String,
        kota: String,
        kodePos: String,
        namaPengguna: String,
        noWaKetua: String
    ) {
        // Runs in lifecycleScope, so leaving the screen cancels the coroutine, which ends in the
        // CancellationException branch.
        lifecycleScope.launch {
            // Disables the buttons and shows the overlay before the first suspending call.
            setSubmitting(true)

            try {
                val credentialManager = CredentialManager.create(this@Code_register)
                // This wrapped activity context is passed to both getCredential calls.
                val context = MutableContextWrapper(this@Code_register)

                val signInWithGoogleOption = GetSignInWithGoogleOption
                    .Builder(GOOGLE_WEB_CLIENT_ID)
                    .build()

                val signInRequest = GetCredentialRequest.Builder()
                    .addCredentialOption(signInWithGoogleOption)
                    .build()

                // Hide the overlay while the Google account picker is shown
                setLoading(false)

                // Tries the Sign in with Google option first. Any GetCredentialException from it,
                // including the user dismissing that picker, leads to a second request with
                // GetGoogleIdOption that lists all accounts, not only already authorized ones.
                // Failures of the second request go to the outer catch blocks.
                val credentialResponse = try {
                    credentialManager.getCredential(
                        context = context,
                        request = signInRequest
                    )
                } catch (signInException: GetCredentialException) {
                    val googleIdOption = GetGoogleIdOption.Builder()
                        .setServerClientId(GOOGLE_WEB_CLIENT_ID)
                        .setFilterByAuthorizedAccounts(false)
                        .build()

                    val fallbackRequest = GetCredentialRequest.Builder()
                        .addCredentialOption(googleIdOption)
                        .build()

                    credentialManager.getCredential(
                        context = context,
                        request = fallbackRequest
                    )
                }

                // The overlay returns once an account is chosen and stays up through token checks
                // and the network call.
                setLoading(true, "Mendaftarkan akun...")

                val credential = credentialResponse.credential

                // Only a CustomCredential of the Google ID token type is accepted. This throw and
                // those below land in the Throwable branch, so their messages are never shown,
                // only the generic toast.
                if (credential !is CustomCredential ||
                    credential.type != GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
                ) {
                    throw IllegalStateException("Credential Google tidak valid.")
                }

                val googleIdTokenCredential = GoogleIdTokenCredential.createFrom(credential.data)
                val googleIdToken = googleIdTokenCredential.idToken

                if (googleIdToken.isBlank()) {
                    throw IllegalStateException("Google ID Token kosong.")
                }

                // The credential id is sent as the email; trimming makes a whitespace-only id fail
                // the check.
                val emailGoogle = googleIdTokenCredential.id.trim()

                if (emailGoogle.isBlank()) {
                    throw IllegalStateException("Email Google kosong.")
                }

                // Arguments are positional and must follow register's parameter order exactly.
                val response = authRepository.register(
                    emailGoogle,
                    namaPengguna,
                    namaMasjid,
                    noWaKetua,
                    alamat,
                    kota,
                    provinsi,
                    kodePos,
                    latitude,
                    longitude,
                    googleIdToken
                )

                // Success needs success true and login_ready exactly true; a null login_ready
                // counts as failure, and the server message goes through tampilkanErrorApi with no
                // code.
                if (response.success && response.login_ready == true) {
                    Toast.makeText(
                        this@Code_register,
                        "Registrasi berhasil. Akun langsung aktif.",
                        Toast.LENGTH_LONG
                    ).show()
                    kembaliKeLogin()
                } else {
                    tampilkanErrorApi(
                        errorCode = null,
                        message = response.message
                    )
                }
            } catch (_: GetCredentialCancellationException) {
                // Cancellation and NoCredential are subclasses of GetCredentialException, so their
                // branches must stay ahead of the general one to be reached.
                Toast.makeText(
                    this@Code_register,
                    "Pemilihan akun Google dibatalkan.",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (_: NoCredentialException) {
                Toast.makeText(
                    this@Code_register,
                    "Tidak ada credential Google yang tersedia untuk aplikasi ini.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (_: GetCredentialException) {
                Toast.makeText(
                    this@Code_register,
                    "Login Google gagal. Silakan pilih akun Google dan coba lagi.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: HttpException) {
                // A non-success HTTP status from the register call; the body is parsed for an
                // error code and message.
                tampilkanHttpError(e)
            } catch (_: IOException) {
                Toast.makeText(
                    this@Code_register,
                    "Server tidak dapat dihubungi. Periksa koneksi internet lalu coba lagi.",
                    Toast.LENGTH_LONG
                ).show()
            } catch (error: CancellationException) {
                // The screen was closed: registration may have succeeded, so no failure is shown.
                throw error
            } catch (_: Throwable) {
                // The CancellationException branch above must stay before this catch-all, or
                // cancellation would be swallowed and a failure toast shown.
                Toast.makeText(
                    this@Code_register,
                    "Registrasi gagal. Silakan coba lagi.",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                // Skipped when the activity is finishing or destroyed, as after kembaliKeLogin's
                // finish(); in every other outcome the buttons are re-enabled.
                if (!isFinishing && !isDestroyed) {
                    setSubmitting(false)
                }
            }
        }
    }

    /**
     * Each runCatching turns a read or parse failure into null. With an empty or non-JSON body,
     * JSONObject("") throws, both values are null, and the generic text is shown. A JSON body
     * without the keys gives "" from optString, which matches no case and counts as blank.
     */
    private fun tampilkanHttpError(error: HttpException) {
        val errorBody = runCatching {
            error.response()?.errorBody()?.string()
        }.getOrNull()

        val errorCode = runCatching {
            JSONObject(errorBody.orEmpty()).optString("error")
        }.getOrNull()

        val message = runCatching {
            JSONObject(errorBody.orEmpty()).optString("message")
        }.getOrNull()

        tampilkanErrorApi(errorCode, message)
    }

    private fun tampilkanErrorApi(errorCode: String?, message: String?) {
        // Known server codes map to fixed toasts and return early; any other code, including null
        // and "", falls through to the message path.
        when (errorCode) {
            "email_already_registered" -> {
                Toast.makeText(
                    this,
                    "Email Google ini sudah terdaftar. Silakan login dengan Google.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            "registration_failed" -> {
                Toast.makeText(
                    this,
                    "Registrasi gagal diproses. Silakan coba lagi.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            "google_id_token_required" -> {
                Toast.makeText(
                    this,
                    "Pilih akun Google untuk melanjutkan registrasi.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            "invalid_google_id_token" -> {
                Toast.makeText(
                    this,
                    "Akun Google tidak dapat diverifikasi. Silakan coba lagi.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            "required_fields_missing" -> {
                Toast.makeText(
                    this,
                    "Lengkapi semua data registrasi terlebih dahulu.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }

            "invalid_coordinates" -> {
                Toast.makeText(
                    this,
                    "Lokasi tidak valid. Silakan periksa kembali lokasi yang dipilih.",
                    Toast.LENGTH_LONG
                ).show()
                return
            }
        }

        // The server message is shown only if it is non-blank and contains none of "SQL", "PDO" or
        // "database" in any case; e.g. "SQLSTATE[23000] ..." is replaced by the generic text.
        val safeMessage = message
            ?.trim()
            ?.takeIf {
                it.isNotBlank() &&
                    !it.contains("SQL", ignoreCase = true) &&
                    !it.contains("PDO", ignoreCase = true) &&
                    !it.contains("database", ignoreCase = true)
            }
            ?: "Registrasi gagal. Silakan coba lagi."

        Toast.makeText(
            this,
            safeMessage,
            Toast.LENGTH_LONG
        ).show()
    }

    /**
     * The only place that changes isSubmitting, and it changes the three buttons and the overlay
     * together, so they cannot disagree.
     */
    private fun setSubmitting(submitting: Boolean) {
        isSubmitting = submitting
        binding.btnSave.isEnabled = !submitting
        binding.btnSetLocation.isEnabled = !submitting
        binding.btnCancel.isEnabled = !submitting
        binding.btnSave.text = if (submitting) "Mendaftarkan..." else "Register by Google"

        if (submitting) {
            setLoading(true, "Menyiapkan Google...")
        } else {
            setLoading(false)
        }
    }

    /**
     * The text is written even when hiding, so message only matters when visible is true.
     */
    private fun setLoading(visible: Boolean, message: String = "Memproses...") {
        binding.loadingText.text = message
        binding.loadingOverlay.visibility = if (visible) View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Ties the startActivityForResult call to the check in onActivityResult; it is also the
         * value used by both Google credential options below for the server client ID.
         */
        private const val REQUEST_SET_LOCATION = 7101

        /**
         * Isi dengan Web application OAuth Client ID dari Google Cloud.
         */
        private const val GOOGLE_WEB_CLIENT_ID =
            "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
    }
}
