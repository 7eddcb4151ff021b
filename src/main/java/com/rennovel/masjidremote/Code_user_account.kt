/*
 * Shows the users of the signed-in mosque and lets the owner add, edit or delete them. onCreate
 * checks the session and then loads the list, and the list draws one row per user with an edit and
 * a delete button. Those buttons open a form dialog or a delete confirmation. Every server call
 * runs inside panggilDenganToken, which supplies the access token and sends the user to login when
 * the session can no longer be renewed. Server errors go to tanganiHttpError, and the isLoading
 * flag, set only around a list load, makes the row buttons ignore taps while a load runs.
 */
package com.rennovel.masjidremote

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.util.Patterns
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutUserAccountBinding
import com.rennovel.masjidremote.model.UserAccountItem
import com.rennovel.masjidremote.network.RetrofitClient
import com.rennovel.masjidremote.repository.AuthRepository

import java.io.IOException

import kotlinx.coroutines.launch

import org.json.JSONObject

import retrofit2.HttpException

/**
 * Lists the users of the signed-in mosque. SimpanUser and HapusUserResponse reach the session,
 * repository and token helpers here, so those are internal.
 */
class Code_user_account : AppCompatActivity() {
    private lateinit var binding: LayoutUserAccountBinding
    /**
     * Assigned first in onCreate, before anything else reads it.
     */
    internal lateinit var session: SessionManager

    /**
     * Lazy, so the repository is built on the first token refresh and not when the screen opens.
     */
    internal val authRepository by lazy {
        AuthRepository(RetrofitClient.apiService)
    }

    /**
     * Only setLoading writes this, and only muatDaftarUser calls setLoading, so a delete or a save
     * does not block the buttons.
     */
    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        session = SessionManager(this)
        // Returning here leaves binding uninitialized, so nothing that touches binding may run on
        // this path.
        if (!session.isLoggedIn()) {
            kembaliKeLogin()
            return
        }

        binding = LayoutUserAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        binding.actionDashboard.setOnClickListener { finish() }
        binding.actionAddUser.setOnClickListener { tampilkanFormUser(null) }
        binding.tvActorRole.text = session.userRole
        // The role text is set before the first load, so it shows even if the load fails.
        muatDaftarUser()
    }

    internal fun muatDaftarUser() {
        // A call made while a load is running is dropped, not queued.
        if (isLoading) return

        lifecycleScope.launch {
            setLoading(true)
            try {
                // Null means login has already started, so the rest is skipped; finally still
                // clears the loading state.
                val response = panggilDenganToken {
                    MuatDaftarUserResponse(this@Code_user_account)(it)
                } ?: return@launch
                if (response.success) {
                    tampilkanDaftar(response.users)
                } else {
                    tampilkanPesanApi(response.error)
                }
            } catch (error: HttpException) {
                tanganiHttpError(error)
            } catch (_: IOException) {
                Toast.makeText(this@Code_user_account, "Tidak dapat terhubung ke server.", Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {
                Toast.makeText(this@Code_user_account, "Gagal memuat daftar user.", Toast.LENGTH_SHORT).show()
            } finally {
                setLoading(false)
            }
        }
    }

    /**
     * Runs the call with the stored access token, or a refreshed one. Only a 401 leads to one
     * retry with a fresh token; null means the session ended and the user was sent to login.
     */
    internal suspend fun <T> panggilDenganToken(call: suspend (String) -> T): T? {
        // Takes the stored token first, and a refresh only when none is stored; if both fail, the
        // call is never made.
        val accessToken = session.getAccessToken() ?: refreshAccessToken() ?: return null
        return try {
            call(accessToken)
        } catch (error: HttpException) {
            // Any status other than 401 goes to the caller's catch blocks unchanged.
            if (error.code() != 401) throw error
            val newToken = refreshAccessToken() ?: return null
            // A 401 on this second try is not caught here, so the caller reports it through
            // tanganiHttpError.
            call(newToken)
        }
    }

    private suspend fun refreshAccessToken(): String? {
        val refreshToken = session.getRefreshToken()
        // Without a refresh token the session cannot be renewed, so it is cleared at once instead
        // of calling the server.
        if (refreshToken.isNullOrBlank()) {
            session.clearSession()
            kembaliKeLogin()
            return null
        }

        return try {
            val response = authRepository.refresh(refreshToken)
            val accessToken = response.access_token
            val newRefreshToken = response.refresh_token
            // Both tokens must come back non-blank, because they are replaced together.
            if (!response.success || accessToken.isNullOrBlank() || newRefreshToken.isNullOrBlank()) {
                session.clearSession()
                kembaliKeLogin()
                null
            } else {
                session.saveTokens(accessToken, newRefreshToken)
                accessToken
            }
        } catch (error: HttpException) {
            // A rejected refresh token ends the session; other codes only fail this call.
            if (error.code() == 400 || error.code() == 401 || error.code() == 403) {
                session.clearSession()
                kembaliKeLogin()
                null
            } else {
                // For example, a 500 or a network failure during refresh leaves the session intact
                // and reaches the caller's error handling.
                throw error
            }
        }
    }

    private fun tampilkanDaftar(users: List<UserAccountItem>) {
        // Old rows are removed first, so a reload does not stack a second copy of the list.
        binding.userListContainer.removeAllViews()
        binding.tvEmptyUsers.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
        users.forEach { user ->
            binding.userListContainer.addView(LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setBackgroundColor(Color.parseColor("#0F2A40"))
                setPadding(dp(12), dp(6), dp(4), dp(6))
                addView(TextView(this@Code_user_account).apply {
                    // Missing fields print as empty, so a user with no role shows as "name\nemail
                    // - ".
                    text = "${user.full_name.orEmpty()}\n${user.email.orEmpty()} - ${user.role.orEmpty()}"
                    setTextColor(Color.parseColor("#F6F8FA"))
                    setPadding(0, 12, 0, 12)
                }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                // The descriptions name the user, so each button can be told apart.
                addView(tombolAksi(R.drawable.ic_user_edit, "Ubah ${user.full_name.orEmpty()}") { tampilkanFormUser(user) })
                addView(tombolAksi(R.drawable.ic_user_delete, "Hapus ${user.full_name.orEmpty()}") { konfirmasiHapusUser(user) })
            }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                .apply { topMargin = dp(8) })
        }
    }

    /**
     * Each icon sits in a 44 dp square with 10 dp of padding on every side.
     */
    private fun tombolAksi(icon: Int, description: String, action: () -> Unit) = ImageView(this).apply {
        setImageResource(icon)
        contentDescription = description
        setPadding(dp(10), dp(10), dp(10), dp(10))
        layoutParams = LinearLayout.LayoutParams(dp(44), dp(44))
        // A tap during a list load is dropped, not delayed.
        setOnClickListener { if (!isLoading) action() }
    }

    /**
     * Adds a user (existing null) or edits one. The dialog stays open until SimpanUser reports
     * success, so a refused input or a failed save can be corrected.
     */
    private fun tampilkanFormUser(existing: UserAccountItem?) {
        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), dp(4))
        }
        val fullName = EditText(this).apply {
            hint = "Nama"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_WORDS
            setText(existing?.full_name.orEmpty())
        }
        val email = EditText(this).apply {
            hint = "Email"
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
            setText(existing?.email.orEmpty())
        }
        content.addView(fullName)
        content.addView(email)

        // The OWNER keeps its role; every other account is an ADMIN or a USER.
        val roles = if (existing?.role == "OWNER") listOf("OWNER") else listOf("ADMIN", "USER")
        val roleGroup = RadioGroup(this).apply { orientation = RadioGroup.HORIZONTAL }
        roles.forEach { role ->
            roleGroup.addView(RadioButton(this).apply {
                // Each button needs a real id so that checkedRadioButtonId can be looked up again
                // with findViewById.
                id = View.generateViewId()
                text = role
                // A new user starts as USER; an existing user's current role is preselected.
                isChecked = role == (existing?.role ?: "USER")
            })
        }
        content.addView(roleGroup)

        val dialog = AlertDialog.Builder(this)
            .setTitle(if (existing == null) "Tambah User" else "Ubah User")
            .setView(content)
            .setNegativeButton("Batal", null)
            .setPositiveButton("Simpan", null)
            .create()
        dialog.setOnShowListener {
            val positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            // Wired here, not in the builder, so the dialog does not close on a refused input.
            positiveButton.setOnClickListener {
                // The trimmed values are the ones both validated and sent.
                val nameValue = fullName.text.toString().trim()
                val emailValue = email.text.toString().trim()
                // Only the first failing check sets an error, so fixing the name can reveal an
                // email error on the next tap.
                when {
                    nameValue.isBlank() -> fullName.error = "Nama wajib diisi"
                    emailValue.isBlank() -> email.error = "Email wajib diisi"
                    !Patterns.EMAIL_ADDRESS.matcher(emailValue).matches() -> email.error = "Format email tidak valid"
                    else -> {
                        val role = roleGroup.findViewById<RadioButton>(roleGroup.checkedRadioButtonId).text.toString()
                        // Disabled so a second tap cannot send the same save twice; SimpanUser
                        // receives both the button and the dialog.
                        positiveButton.isEnabled = false
                        lifecycleScope.launch {
                            SimpanUser(existing, nameValue, emailValue, role, this@Code_user_account, dialog, positiveButton)()
                        }
                    }
                }
            }
        }
        dialog.show()
    }

    private fun konfirmasiHapusUser(user: UserAccountItem) {
        // A user without an id cannot be addressed by the server, so the tap does nothing.
        val id = user.id ?: return
        // Deleting the OWNER deletes the mosque with all its accounts, so the dialog says so and
        // the request carries that confirmation.
        val hapusMasjid = user.role == "OWNER"
        AlertDialog.Builder(this)
            .setTitle(if (hapusMasjid) "Hapus Masjid?" else "Hapus User?")
            .setMessage(
                if (hapusMasjid) {
                    "${user.full_name.orEmpty()} adalah OWNER. Menghapusnya juga menghapus masjid beserta semua user-nya."
                } else {
                    "${user.full_name.orEmpty()} (${user.email.orEmpty()}) akan dihapus."
                }
            )
            .setNegativeButton("Batal", null)
            .setPositiveButton("Hapus") { _, _ -> hapusUser(id, hapusMasjid) }
            .show()
    }

    private fun hapusUser(id: String, confirmDeleteMosque: Boolean) {
        lifecycleScope.launch {
            try {
                val response = panggilDenganToken {
                    HapusUserResponse(this@Code_user_account, id, confirmDeleteMosque)(it)
                } ?: return@launch
                // A server failure is checked before logout_required, and a list reload happens
                // only on a plain success.
                if (!response.success) {
                    tampilkanPesanApi(response.error)
                } else if (response.logout_required == true) {
                    // The signed-in account is gone (or its mosque), so its session ends here too.
                    session.clearSession()
                    kembaliKeLogin()
                } else {
                    Toast.makeText(this@Code_user_account, "User berhasil dihapus.", Toast.LENGTH_SHORT).show()
                    // If a list load is already running, this reload is dropped by the isLoading
                    // check.
                    muatDaftarUser()
                }
            } catch (error: HttpException) {
                tanganiHttpError(error)
            } catch (_: IOException) {
                Toast.makeText(this@Code_user_account, "Tidak dapat terhubung ke server.", Toast.LENGTH_SHORT).show()
            } catch (_: Throwable) {
                Toast.makeText(this@Code_user_account, "Gagal menghapus user.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Shows the server's message or error code as given, or a generic text when there is none.
     */
    internal fun tampilkanPesanApi(error: String?) {
        // A blank or null text falls back to the generic message, shown long so longer server
        // texts can be read.
        Toast.makeText(this, error?.takeIf { it.isNotBlank() } ?: "Permintaan user gagal diproses.", Toast.LENGTH_LONG).show()
    }

    internal fun tanganiHttpError(error: HttpException) {
        // The error body is read once; its message comes before its error code, and a body that is
        // not JSON falls back to the status code.
        val apiError = try {
            // For example, the body {"error":"X"} shows X, while an HTML body throws and ends as
            // "Server mengembalikan error 502." for a 502.
            JSONObject(error.response()?.errorBody()?.string().orEmpty()).run { optString("message").ifBlank { optString("error") } }
        } catch (_: Exception) {
            ""
        }
        tampilkanPesanApi(apiError.ifBlank { "Server mengembalikan error ${error.code()}." })
    }

    private fun setLoading(loading: Boolean) {
        isLoading = loading
        // The add button is disabled for the same span, so no form opens during a load.
        binding.progressUsers.visibility = if (loading) View.VISIBLE else View.GONE
        binding.actionAddUser.isEnabled = !loading
    }

    internal fun kembaliKeLogin() {
        val intent = Intent(this, Code_login::class.java).apply {
            // CLEAR_TASK with NEW_TASK empties the back stack, so Back from login cannot return to
            // this screen.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        // The screen also finishes itself, so its pending work stops along with it.
        finish()
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel: dp(12) at density 2.625 gives 31.5
     * + 0.5 = 32.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density + 0.5f).toInt()
}
