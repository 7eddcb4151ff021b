/*
 * Shows whether a TV display is paired with the user's mosque, lets an owner pair one with a
 * six-digit code or remove the pairing, and reaches the paired TV on the local network to switch
 * its template between two positions. onCreate checks the session, builds the local client and
 * wires the listeners, then calls muatStatusPairing. That call loads paired players from the
 * server and, when one exists, immediately tries hubungkanTvLokal. Server calls run on
 * Dispatchers.IO with the stored access token and retry once after refreshAccessToken on HTTP 401.
 * Boolean flags stop each async action from running twice, and the render methods swap the visible
 * containers for the checking, unpaired, paired and error states.
 */
package com.rennovel.masjidremote

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutTvPlayerBinding
import com.rennovel.masjidremote.network.RetrofitClient
import com.rennovel.masjidremote.repository.AuthRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException
import java.io.IOException
import java.util.Locale

class Code_tv_player : AppCompatActivity() {

    private lateinit var binding: LayoutTvPlayerBinding
    private lateinit var session: SessionManager
    /**
     * Assigned in onCreate only after the login check passes, so it must not be read on the path
     * that returns to login. It is internal rather than private, so code elsewhere in the module
     * can reach it, as it can selectedTemplatePosition and pairedPlayerId.
     */
    internal lateinit var localTvClient: TvLocalControlClient

    private val repository: AuthRepository by lazy {
        AuthRepository(RetrofitClient.apiService)
    }

    /**
     * Holds 1 or 2. selectTemplatePosition sets it, and the success toast in updateTemplateKeTv
     * reports it.
     */
    internal var selectedTemplatePosition = 1
    /**
     * An empty value means no pairing. The button listeners, hubungkanTvLokal, hapusPairing and
     * updateTemplateKeTv all test it with isBlank before acting.
     */
    internal var pairedPlayerId = ""
    private var pairedDeviceName = ""
    /**
     * Holds the number of players the server returned. When it is above 1, renderPairedState shows
     * the count instead of the single-TV text.
     */
    private var pairedCount = 0

    /**
     * Each flag is set before its coroutine starts and reset in that coroutine's finally block, so
     * taps made while a request is running are ignored.
     */
    private var isPairing = false
    private var isCheckingPairing = false
    private var isConnectingLocal = false
    private var isRemovingPairing = false

    /**
     * Evaluated on every read. The role is trimmed and upper-cased with the root locale, so a
     * stored " owner " still counts as owner.
     */
    private val isOwner: Boolean
        get() = session.userRole.trim().uppercase(Locale.ROOT) == "OWNER"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        session = SessionManager(this)

        // Returns before the layout is inflated, so binding and localTvClient stay uninitialised
        // on this path.
        if (!session.isLoggedIn()) {
            kembaliKeLogin()
            return
        }
        localTvClient = TvLocalControlClient(this, session.getMosqueId())

        binding = LayoutTvPlayerBinding.inflate(layoutInflater)
        setContentView(binding.root)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        // Listeners come first. setupTemplateSelection marks position 1 until a TV status says
        // otherwise, and muatStatusPairing then starts the server check.
        setupHeader()
        setupConnectionActions()
        setupTemplateSelection()
        renderCheckingState()
        muatStatusPairing()
    }

    private fun setupHeader() {
        binding.actionDashboard.setOnClickListener {
            finish()
        }
    }

    private fun setupConnectionActions() {
        binding.btnPairing.setOnClickListener {
            // The pairing button does nothing while a pairing request is already running.
            if (isOwner && !isPairing) pairingTv()
        }

        binding.btnCariTv.setOnClickListener {
            if (pairedPlayerId.isNotBlank() && !isConnectingLocal) {
                hubungkanTvLokal(showToastOnFailure = true)
            }
        }

        binding.btnHapusPairing.setOnClickListener {
            if (isOwner && pairedPlayerId.isNotBlank() && !isRemovingPairing) {
                konfirmasiHapusPairing()
            }
        }
    }

    private fun muatStatusPairing() {
        // A second call while a load is running is dropped rather than queued.
        if (isCheckingPairing) return
        isCheckingPairing = true
        renderCheckingState()

        lifecycleScope.launch {
            try {
                val response = requestPairedPlayers()
                // A reply with success false becomes an IOException, so its "error" text reaches
                // tampilkanStatusError through the same catch as network failures.
                if (!response.optBoolean("success", false)) {
                    throw IOException(response.optString("error", "Gagal membaca status TV"))
                }

                val players = response.optJSONArray("players") ?: JSONArray()

                if (players.length() > 0) {
                    // With several players, one is chosen as the active TV, while pairedCount
                    // still records them all.
                    val player = pilihPlayerAktif(players)
                    pairedPlayerId = player.optString("id").trim()
                    pairedDeviceName = player.optString("device_name", "TV Display Masjid").trim()
                    pairedCount = players.length()

                    renderPairedState(localConnected = false)
                    // After each successful load a local connection is tried without toasts. The
                    // paired state first shows "searching".
                    hubungkanTvLokal(showToastOnFailure = false)
                } else {
                    pairedPlayerId = ""
                    pairedDeviceName = ""
                    pairedCount = 0
                    // With no players left, any saved local endpoint is dropped so it is not
                    // reused for a TV that is no longer paired.
                    localTvClient.clearConnection()
                    renderUnpairedState()
                }
            } catch (e: HttpException) {
                tampilkanStatusError(parseHttpError(e))
            } catch (e: Exception) {
                tampilkanStatusError(e.message ?: "Gagal membaca status TV")
            } finally {
                isCheckingPairing = false
            }
        }
    }

    /**
     * Prefers the player whose id matches the id saved by the local client, ignoring case, and
     * otherwise falls back to the first entry. Example: players A and B with saved id "b" gives B.
     * If the first entry is not an object, an empty JSONObject comes back, which leaves
     * pairedPlayerId empty.
     */
    private fun pilihPlayerAktif(players: JSONArray): JSONObject {
        val cachedPlayerId = localTvClient.getSavedPlayerId()
        if (cachedPlayerId.isNotBlank()) {
            for (index in 0 until players.length()) {
                val player = players.optJSONObject(index) ?: continue
                if (player.optString("id").equals(cachedPlayerId, ignoreCase = true)) {
                    return player
                }
            }
        }

        return players.optJSONObject(0) ?: JSONObject()
    }

    private suspend fun requestPairedPlayers(): JSONObject {
        // Uses the stored access token, or else refreshes one. A null after the refresh means
        // refreshAccessToken has already cleared the session and opened login.
        var token = session.getAccessToken() ?: refreshAccessToken()
        ?: throw IOException("Sesi login tidak tersedia")

        val body = try {
            withContext(Dispatchers.IO) {
                repository.pairedPlayers(token).string()
            }
        } catch (e: HttpException) {
            // Only a 401 earns a single retry with a refreshed token. Other codes, and a failure
            // on the retry, reach the caller.
            if (e.code() != 401) throw e
            token = refreshAccessToken() ?: throw IOException("Sesi login kedaluwarsa")
            withContext(Dispatchers.IO) {
                repository.pairedPlayers(token).string()
            }
        }

        return JSONObject(body)
    }

    private fun pairingTv() {
        if (!isOwner) {
            Toast.makeText(
                this,
                "Hanya Owner yang dapat melakukan pairing TV",
                Toast.LENGTH_LONG
            ).show()
            return
        }

        // Keeps digits only, so "12 34-56" becomes "123456". Any other length is rejected before a
        // request is made.
        val code = binding.etPairingCode.text
            ?.filter { it.isDigit() }
            ?.toString()
            .orEmpty()

        if (code.length != 6) {
            binding.tilPairingCode.error = "Masukkan 6 digit kode TV"
            return
        }

        binding.tilPairingCode.error = null
        setPairingLoading(true)

        lifecycleScope.launch {
            try {
                val token = session.getAccessToken() ?: refreshAccessToken()
                // A null token or a failed refresh leaves response null. Login has already been
                // opened in that case, so only the finally block runs.
                val response = if (token == null) {
                    null
                } else {
                    try {
                        activatePlayer(token, code)
                    } catch (e: HttpException) {
                        if (e.code() != 401) throw e
                        val refreshed = refreshAccessToken()
                        if (refreshed == null) null else activatePlayer(refreshed, code)
                    }
                }

                if (response != null) {
                    if (!response.optBoolean("success", false)) {
                        throw IOException(response.optString("error", "Pairing TV gagal"))
                    }

                    binding.etPairingCode.setText("")
                    Toast.makeText(
                        this@Code_tv_player,
                        "TV berhasil dihubungkan",
                        Toast.LENGTH_SHORT
                    ).show()
                    // Reloads the status so the new pairing is shown and a local connection is
                    // attempted.
                    muatStatusPairing()
                }
            } catch (e: HttpException) {
                tampilkanErrorPairing(parseHttpError(e))
            } catch (e: Exception) {
                tampilkanErrorPairing(e.message ?: "Pairing TV gagal")
            } finally {
                setPairingLoading(false)
            }
        }
    }

    private suspend fun activatePlayer(accessToken: String, code: String): JSONObject {
        val body = withContext(Dispatchers.IO) {
            repository.activatePlayer(accessToken, code).string()
        }
        return JSONObject(body)
    }

    private fun hubungkanTvLokal(showToastOnFailure: Boolean) {
        // Needs a paired player id and ignores calls while a search is running. Callers such as
        // updateTemplateKeTv may call it without checking.
        if (pairedPlayerId.isBlank() || isConnectingLocal) return

        isConnectingLocal = true
        setLocalState(
            connected = false,
            message = "Mencari TV di jaringan lokal..."
        )

        lifecycleScope.launch {
            try {
                // A saved endpoint is reused only if it belongs to the current paired player. If
                // its status fetch fails, the connection is cleared and the code falls through to
                // discovery.
                val status = if (
                    localTvClient.hasSavedEndpoint() &&
                    localTvClient.getSavedPlayerId().equals(pairedPlayerId, ignoreCase = true)
                ) {
                    try {
                        withContext(Dispatchers.IO) {
                            fetchSavedStatus()
                        }
                    } catch (_: Exception) {
                        localTvClient.clearConnection()
                        null
                    }
                } else {
                    null
                }

                // Discovery path: find the TV on the LAN, ask the server for a local-control token
                // for the discovered player id, then connect with it. A blank token or a success
                // of false stops here, and any exception lands in the catch below.
                val connectedStatus = status ?: run {
                    val discoveredTv = withContext(Dispatchers.IO) {
                        discoverPairedTv()
                    }
                    val credentialResponse = requestLocalControlCredential(discoveredTv.playerId)
                    val localControlToken = credentialResponse.optString("local_control_token").trim()

                    if (!credentialResponse.optBoolean("success", false) || localControlToken.isBlank()) {
                        throw IOException(
                            credentialResponse.optString("error", "Gagal mendapatkan akses TV")
                        )
                    }

                    withContext(Dispatchers.IO) {
                        connectTv(discoveredTv, localControlToken)
                    }
                }

                setLocalState(
                    connected = true,
                    message = "TV ditemukan di jaringan lokal"
                )
                // The template reported by the TV decides which position is shown as selected.
                applyTemplateFromStatus(connectedStatus)

                // The same flag gates the success toast, so only a manual "Cari TV" search reports
                // success.
                if (showToastOnFailure) {
                    Toast.makeText(
                        this@Code_tv_player,
                        "TV lokal terhubung",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            } catch (e: Exception) {
                setLocalState(
                    connected = false,
                    message = "TV sudah pairing, tetapi belum ditemukan di jaringan lokal"
                )
                if (showToastOnFailure) {
                    Toast.makeText(
                        this@Code_tv_player,
                        e.message ?: "TV belum ditemukan di jaringan lokal",
                        Toast.LENGTH_LONG
                    ).show()
                }
            } finally {
                isConnectingLocal = false
            }
        }
    }

    private suspend fun requestLocalControlCredential(playerId: String): JSONObject {
        // A blank id fails before any token work or network call.
        if (playerId.isBlank()) throw IOException("Player ID tidak tersedia")

        var token = session.getAccessToken() ?: refreshAccessToken()
        ?: throw IOException("Sesi login tidak tersedia")

        val body = try {
            withContext(Dispatchers.IO) {
                repository.localControl(token, playerId).string()
            }
        } catch (e: HttpException) {
            if (e.code() != 401) throw e
            token = refreshAccessToken() ?: throw IOException("Sesi login kedaluwarsa")
            withContext(Dispatchers.IO) {
                repository.localControl(token, playerId).string()
            }
        }

        return JSONObject(body)
    }

    private fun konfirmasiHapusPairing() {
        if (!isOwner) return

        // "Batal" has no listener and only dismisses the dialog. Only "Hapus" starts the removal.
        AlertDialog.Builder(this)
            .setTitle("Hapus pairing TV?")
            .setMessage("TV akan dilepas dari masjid dan perlu pairing ulang untuk digunakan kembali.")
            .setNegativeButton("Batal", null)
            .setPositiveButton("Hapus") { _, _ ->
                hapusPairing()
            }
            .show()
    }

    private fun hapusPairing() {
        // The checks are repeated because the dialog can be confirmed after the pairing or role
        // has changed.
        if (!isOwner || pairedPlayerId.isBlank() || isRemovingPairing) return

        isRemovingPairing = true
        binding.btnHapusPairing.isEnabled = false

        lifecycleScope.launch {
            try {
                val response = requestRevokePlayer(pairedPlayerId)
                if (!response.optBoolean("success", false)) {
                    throw IOException(response.optString("error", "Gagal menghapus pairing"))
                }

                // Local state and pairing fields are cleared only after the server confirms the
                // revoke. On failure the paired view stays as it was.
                localTvClient.clearConnection()
                pairedPlayerId = ""
                pairedDeviceName = ""
                pairedCount = 0
                renderUnpairedState()

                Toast.makeText(
                    this@Code_tv_player,
                    "Pairing TV berhasil dihapus",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: HttpException) {
                Toast.makeText(
                    this@Code_tv_player,
                    parseHttpError(e),
                    Toast.LENGTH_LONG
                ).show()
            } catch (e: Exception) {
                Toast.makeText(
                    this@Code_tv_player,
                    e.message ?: "Gagal menghapus pairing",
                    Toast.LENGTH_LONG
                ).show()
            } finally {
                isRemovingPairing = false
                // Re-enabled in every case. After a success the button sits in containerPaired,
                // which renderUnpairedState has hidden.
                binding.btnHapusPairing.isEnabled = true
            }
        }
    }

    private suspend fun requestRevokePlayer(playerId: String): JSONObject {
        var token = session.getAccessToken() ?: refreshAccessToken()
        ?: throw IOException("Sesi login tidak tersedia")

        val body = try {
            withContext(Dispatchers.IO) {
                repository.revokePlayer(token, playerId).string()
            }
        } catch (e: HttpException) {
            if (e.code() != 401) throw e
            token = refreshAccessToken() ?: throw IOException("Sesi login kedaluwarsa")
            withContext(Dispatchers.IO) {
                repository.revokePlayer(token, playerId).string()
            }
        }

        return JSONObject(body)
    }

    private fun setupTemplateSelection() {
        // Cards and radio buttons behave the same. The selection changes on screen before the
        // send, so it stays changed even if the send fails.
        binding.cardTemplatePosition1.setOnClickListener {
            selectTemplatePosition(1)
            updateTemplateKeTv()
        }
        binding.cardTemplatePosition2.setOnClickListener {
            selectTemplatePosition(2)
            updateTemplateKeTv()
        }
        binding.radioPosition1.setOnClickListener {
            selectTemplatePosition(1)
            updateTemplateKeTv()
        }
        binding.radioPosition2.setOnClickListener {
            selectTemplatePosition(2)
            updateTemplateKeTv()
        }

        // Sets the initial selection without sending anything to the TV.
        selectTemplatePosition(1)
    }

    /**
     * Sends the selected template to the TV over the saved local connection.
     */
    private fun updateTemplateKeTv() {
        if (pairedPlayerId.isBlank()) {
            Toast.makeText(this, "TV belum dipairing", Toast.LENGTH_LONG).show()
            return
        }

        lifecycleScope.launch {
            try {
                // With no saved endpoint, a search is started but not awaited, and the throw shows
                // the user the "try again" message at once.
                if (!localTvClient.hasSavedEndpoint()) {
                    hubungkanTvLokal(showToastOnFailure = false)
                    throw IOException("Sedang mencari TV di jaringan lokal. Coba Update sekali lagi setelah TV ditemukan.")
                }

                val response = withContext(Dispatchers.IO) {
                    updateTemplateRemote()
                }

                if (!response.optBoolean("success", false)) {
                    throw IOException(response.optString("error", "Update template gagal"))
                }

                Toast.makeText(
                    this@Code_tv_player,
                    "Template Posisi $selectedTemplatePosition diterapkan",
                    Toast.LENGTH_SHORT
                ).show()
            } catch (e: Exception) {
                // The saved endpoint is kept only when the error is not a LocalHttpException and
                // an endpoint still exists. Otherwise the connection is cleared and a silent
                // search starts, which is skipped if one is already running.
                val keepLocal = e !is LocalHttpException && localTvClient.hasSavedEndpoint()
                if (!keepLocal) {
                    localTvClient.clearConnection()
                    hubungkanTvLokal(showToastOnFailure = false)
                }
                Toast.makeText(
                    this@Code_tv_player,
                    e.message ?: "TV belum ditemukan di jaringan lokal",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun applyTemplateFromStatus(status: JSONObject) {
        // Only the string "2" selects position 2. A missing or any other value selects 1.
        selectTemplatePosition(if (status.optString("template", "1") == "2") 2 else 1)
    }

    /**
     * Keeps the radios and card outlines mutually exclusive. The selected card gets a stroke width
     * of 2 and a distinct colour, and the other card gets 1.
     */
    private fun selectTemplatePosition(position: Int) {
        selectedTemplatePosition = position

        val isPosition1 = position == 1
        binding.radioPosition1.isChecked = isPosition1
        binding.radioPosition2.isChecked = !isPosition1

        binding.cardTemplatePosition1.strokeColor =
            Color.parseColor(if (isPosition1) "#A8FF1A" else "#1D3B52")
        binding.cardTemplatePosition1.strokeWidth = if (isPosition1) 2 else 1

        binding.cardTemplatePosition2.strokeColor =
            Color.parseColor(if (isPosition1) "#1D3B52" else "#A8FF1A")
        binding.cardTemplatePosition2.strokeWidth = if (!isPosition1) 2 else 1
    }

    private fun renderCheckingState() {
        binding.tvPairingTitle.text = "Status TV"
        binding.tvPairingStatus.text = "Memeriksa status..."
        binding.tvPairingInfo.text = "Memuat status pairing TV."
        binding.tvConnectionBadge.text = "TV"
        // Both action containers are hidden while checking, so no pairing or removal can start
        // mid-load.
        binding.containerPairing.visibility = View.GONE
        binding.containerPaired.visibility = View.GONE
    }

    private fun renderUnpairedState() {
        binding.tvPairingTitle.text = "Hubungkan TV"
        binding.tvPairingStatus.text = "Belum terhubung"
        binding.tvPairingInfo.text = if (isOwner) {
            "Masukkan 6 digit kode yang tampil pada TV."
        } else {
            "TV belum terhubung. Hubungi Owner untuk melakukan pairing."
        }
        binding.tvConnectionBadge.text = "BELUM"
        // Non-owners see only the info text, without the code input or pairing button.
        binding.containerPairing.visibility = if (isOwner) View.VISIBLE else View.GONE
        binding.containerPaired.visibility = View.GONE

        // Re-enables the input in case an earlier pairing attempt left it disabled.
        if (isOwner) {
            binding.tilPairingCode.isEnabled = true
            binding.etPairingCode.isEnabled = true
            binding.btnPairing.isEnabled = true
            binding.btnPairing.alpha = 1f
        }
    }

    private fun renderPairedState(localConnected: Boolean) {
        binding.tvPairingTitle.text = "TV sudah terhubung"
        // Falls back to a default label when the server sent a blank device name.
        binding.tvPairingStatus.text = pairedDeviceName.ifBlank { "TV Display Masjid" }
        binding.tvConnectionBadge.text = "TERHUBUNG"
        binding.tvPairingInfo.text = if (pairedCount > 1) {
            "$pairedCount TV aktif pada masjid ini."
        } else {
            "Pairing tersimpan. Remote dapat digunakan selama TV berada di jaringan lokal yang sama."
        }
        binding.containerPairing.visibility = View.GONE
        binding.containerPaired.visibility = View.VISIBLE

        // The remove button is shown only to owners, which matches the isOwner checks in its
        // listener and in hapusPairing.
        binding.btnHapusPairing.visibility = if (isOwner) View.VISIBLE else View.GONE

        if (localConnected) {
            setLocalState(
                connected = true,
                message = "TV ditemukan di jaringan lokal"
            )
        } else {
            setLocalState(
                connected = false,
                message = "Mencari TV di jaringan lokal..."
            )
        }
    }

    private fun setLocalState(connected: Boolean, message: String) {
        // Only the text and the dot colour change. One colour marks connected and another marks
        // searching or not found.
        binding.tvLocalStatus.text = message
        binding.tvLocalStatusDot.setTextColor(
            Color.parseColor(if (connected) "#54D38A" else "#FFD166")
        )
    }

    /**
     * Hides both containers, so neither pairing nor removal is offered while the status is
     * unknown.
     */
    private fun tampilkanStatusError(message: String) {
        binding.tvPairingTitle.text = "Status TV"
        binding.tvPairingStatus.text = "Tidak dapat memuat status"
        binding.tvPairingInfo.text = message
        binding.containerPairing.visibility = View.GONE
        binding.containerPaired.visibility = View.GONE
    }

    private fun tampilkanErrorPairing(message: String) {
        // The message goes into the status line and a long toast. The input stays visible for
        // another try.
        binding.tvPairingStatus.text = message
        Toast.makeText(this, message, Toast.LENGTH_LONG).show()
    }

    /**
     * The controls are enabled only for owners when no request is running, and the button is
     * dimmed to 0.35 alpha otherwise.
     */
    private fun setPairingLoading(loading: Boolean) {
        isPairing = loading
        binding.etPairingCode.isEnabled = isOwner && !loading
        binding.btnPairing.isEnabled = isOwner && !loading
        binding.btnPairing.alpha = if (isOwner && !loading) 1f else 0.35f
    }

    /**
     * Saves both new tokens and returns the access token. A missing refresh token, an unsuccessful
     * reply, a blank token or a 401 clears the session, opens login and returns null. Other HTTP
     * errors and IO errors are thrown to the caller.
     */
    private suspend fun refreshAccessToken(): String? {
        val refreshToken = session.getRefreshToken()
        if (refreshToken.isNullOrBlank()) {
            session.clearSession()
            kembaliKeLogin()
            return null
        }

        return try {
            val response = withContext(Dispatchers.IO) {
                repository.refresh(refreshToken)
            }
            val accessToken = response.access_token?.takeIf { it.isNotBlank() }
            val newRefreshToken = response.refresh_token?.takeIf { it.isNotBlank() }

            // Both tokens must be present and non-blank. A reply carrying only an access token is
            // treated as a failed refresh.
            if (response.success && accessToken != null && newRefreshToken != null) {
                session.saveTokens(accessToken, newRefreshToken)
                accessToken
            } else {
                session.clearSession()
                kembaliKeLogin()
                null
            }
        } catch (e: HttpException) {
            if (e.code() == 401) {
                session.clearSession()
                kembaliKeLogin()
                null
            } else {
                throw e
            }
        }
    }

    /**
     * Reads the "error" field from the error body. An unreadable or non-JSON body gives an empty
     * string, which falls through to the status code: for example a 403 with no body gives the
     * permission message, and a 500 gives "HTTP 500".
     */
    private fun parseHttpError(error: HttpException): String {
        val body = try {
            error.response()?.errorBody()?.string().orEmpty()
        } catch (_: Exception) {
            ""
        }

        val apiError = try {
            JSONObject(body).optString("error")
        } catch (_: Exception) {
            ""
        }

        return when (apiError) {
            "activation_code_not_found" -> "Kode pairing tidak ditemukan"
            "activation_code_expired" -> "Kode pairing sudah kedaluwarsa"
            "activation_code_not_pending" -> "Kode pairing sudah pernah digunakan"
            "player_not_pending" -> "TV sudah tidak menunggu pairing"
            "mosque_not_active" -> "Masjid belum aktif"
            "license_not_active", "license_expired" -> "Lisensi masjid tidak aktif"
            "pairing_owner_only" -> "Hanya Owner yang dapat melakukan pairing TV"
            "revoke_owner_only" -> "Hanya Owner yang dapat menghapus pairing TV"
            "player_not_active" -> "TV sudah tidak aktif"
            "player_not_in_mosque" -> "TV tidak terdaftar pada masjid ini"
            else -> when (error.code()) {
                401 -> "Sesi login kedaluwarsa. Silakan login kembali"
                403 -> "Anda tidak memiliki izin untuk tindakan ini"
                else -> if (error.code() > 0) "HTTP ${error.code()}" else "Terjadi kesalahan"
            }
        }
    }

    /**
     * The new-task and clear-task flags remove this screen from the back stack, and finish closes
     * it at once.
     */
    private fun kembaliKeLogin() {
        startActivity(
            Intent(this, Code_login::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
            }
        )
        finish()
    }
}
