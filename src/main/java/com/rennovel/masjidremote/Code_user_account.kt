package com.rennovel.masjidremote

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast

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
    internal lateinit var session: SessionManager

    internal val authRepository by lazy {
        AuthRepository(RetrofitClient.apiService)
    }

    private var isLoading = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        session = SessionManager(this)
        if (!session.isLoggedIn()) {
            kembaliKeLogin()
            return
        }

        binding = LayoutUserAccountBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        binding.actionDashboard.setOnClickListener { finish() }
        binding.tvActorRole.text = session.userRole
        muatDaftarUser()
    }

    internal fun muatDaftarUser() {
        // A call made while a load is running is dropped, not queued.
        if (isLoading) return

        lifecycleScope.launch {
            setLoading(true)
            try {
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
        val accessToken = session.getAccessToken() ?: refreshAccessToken() ?: return null
        return try {
            call(accessToken)
        } catch (error: HttpException) {
            if (error.code() != 401) throw error
            val newToken = refreshAccessToken() ?: return null
            call(newToken)
        }
    }

    private suspend fun refreshAccessToken(): String? {
        val refreshToken = session.getRefreshToken()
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
                throw error
            }
        }
    }

    private fun tampilkanDaftar(users: List<UserAccountItem>) {
        binding.userListContainer.removeAllViews()
        binding.tvEmptyUsers.visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
        users.forEach { user ->
            binding.userListContainer.addView(TextView(this).apply {
                text = "${user.full_name.orEmpty()}\n${user.email.orEmpty()} - ${user.role.orEmpty()}"
                setTextColor(Color.parseColor("#F6F8FA"))
                setPadding(0, 12, 0, 12)
            })
        }
    }

    /**
     * Shows the server's error code as given, or a generic text when the reply carries none.
     */
    internal fun tampilkanPesanApi(error: String?) {
        Toast.makeText(this, error?.takeIf { it.isNotBlank() } ?: "Permintaan user gagal diproses.", Toast.LENGTH_LONG).show()
    }

    internal fun tanganiHttpError(error: HttpException) {
        // The error body is read once; a body that is not JSON falls back to the status code.
        val apiError = try {
            JSONObject(error.response()?.errorBody()?.string().orEmpty()).optString("error")
        } catch (_: Exception) {
            ""
        }
        tampilkanPesanApi(apiError.ifBlank { "Server mengembalikan error ${error.code()}." })
    }

    private fun setLoading(loading: Boolean) {
        isLoading = loading
        binding.progressUsers.visibility = if (loading) View.VISIBLE else View.GONE
        binding.actionAddUser.isEnabled = !loading
    }

    internal fun kembaliKeLogin() {
        val intent = Intent(this, Code_login::class.java).apply {
            // Clearing the task keeps Back from returning to this screen after logout.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        }
        startActivity(intent)
        finish()
    }
}
