package com.rennovel.masjidtv

import android.annotation.SuppressLint
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlinx.coroutines.delay

/**
 * What the pairing screen shows. stage is STAGE_CONNECTING until the cloud answers, STAGE_WAITING
 * while the activation code is shown, and STAGE_PAIRED once an owner has paired this TV.
 */
data class TvPairingState(
    val stage: String = STAGE_CONNECTING,
    val activationCode: String = "",
    val expiresAtMs: Long = 0L,
    val message: String = ""
)

const val STAGE_CONNECTING = "CONNECTING"
const val STAGE_WAITING = "WAITING"
const val STAGE_PAIRED = "PAIRED"

// The TV display: registers this device with the cloud and shows its activation code until an
// owner pairs it from the remote, then shows the mosque. The remote's local API runs while it lives.
class TvDisplayActivity : ComponentActivity() {
    private val apiBaseUrl = ServerUrls.of(API_BASE_URL)
    private lateinit var database: TvLocalDatabase
    private lateinit var repository: TvDataRepository
    private lateinit var pairingApiClient: TvPairingApiClient
    private lateinit var logoStorage: TvLogoStorage
    private val mediaStorage by lazy { TvMediaStorage(this) }
    private val playerSyncClient by lazy { TvPlayerSyncClient(apiBaseUrl, database, repository, logoStorage, mediaStorage) }
    private lateinit var remoteCommandServer: TvRemoteCommandServer

    // The composables read these two; they are written on the main thread only.
    private var pairingState by mutableStateOf(TvPairingState())
    private var displayData by mutableStateOf(TvDisplayData())

    @Volatile
    private var running = true
    private var pairingThread: Thread? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        database = TvLocalDatabase(this)
        repository = TvDataRepository(database)
        pairingApiClient = TvPairingApiClient(apiBaseUrl)
        logoStorage = TvLogoStorage(this, apiBaseUrl)
        remoteCommandServer = TvRemoteCommandServer(
            this,
            database,
            playerIdProvider = { database.getMeta(META_PLAYER_ID).orEmpty() },
            onOperationalDataChanged = ::onOperationalDataChanged,
            onPrayerSimulationChanged = ::onPrayerSimulationChanged,
            onLiveCommandChanged = ::onLiveCommandChanged
        )

        // A TV paired before keeps showing its mosque and taking the remote's commands while the
        // cloud cannot be reached.
        val playerToken = database.getMeta(META_PLAYER_TOKEN).orEmpty()
        if (playerToken.isNotBlank() && database.getMosqueProfile().mosquePublicId.isNotBlank()) {
            remoteCommandServer.syncControlCredential(playerToken)
            pairingState = TvPairingState(stage = STAGE_PAIRED)
        }
        remoteCommandServer.start()
        reloadDisplayData()
        pairingThread = Thread(::runPairingLoop, "TvPairing").apply { start() }

        setContent {
            // Rebuilt each minute too, for a new day's times and running texts whose time comes or goes.
            LaunchedEffect(Unit) {
                while (true) {
                    delay(60_000L)
                    reloadDisplayData()
                }
            }
            TvDisplayScreen(pairingState, displayData)
        }
    }

    override fun onDestroy() {
        running = false
        pairingThread?.interrupt()
        remoteCommandServer.stop()
        super.onDestroy()
    }

    // Callbacks of the local API: the remote changed something on this TV. They come on the
    // server's threads.
    private fun onOperationalDataChanged() = runOnUiThread { reloadDisplayData() }

    private fun onPrayerSimulationChanged() = runOnUiThread { reloadDisplayData() }

    private fun onLiveCommandChanged(active: Boolean, streamUrl: String, message: String, showMessage: Boolean) = runOnUiThread {
        displayData = displayData.copy(
            liveModeActive = active,
            liveStreamUrl = streamUrl,
            liveMessage = message,
            liveMessageVisible = showMessage
        )
    }

    private fun reloadDisplayData() {
        val current = displayData
        displayData = repository.buildTvDisplayDataFromLocal(current.liveModeActive).copy(
            liveStreamUrl = current.liveStreamUrl,
            liveMessage = current.liveMessage,
            liveMessageVisible = current.liveMessageVisible,
            // With no media of its own the TV plays the bundled default image.
            playlist = repository.getLocalPlaylistItems().ifEmpty { listOfNotNull(mediaStorage.ensureDefaultMediaFile()) }
        )
    }

    /**
     * Runs on its own thread while the activity lives: registers the device, waits for the pairing,
     * then keeps checking so a revoked TV goes back to pairing.
     */
    private fun runPairingLoop() {
        while (running) {
            val delayMs = try {
                checkPairing()
            } catch (error: TvPairingApiException) {
                Log.w(TAG, "Pairing gagal: ${error.errorCode}")
                if (error.httpCode == 401) {
                    // The cloud no longer knows this player: start again with a new code.
                    clearPairing()
                    0L
                } else {
                    showConnectionProblem("Server menolak permintaan (${error.errorCode})")
                }
            } catch (error: Exception) {
                Log.w(TAG, "Server pairing tidak dapat dihubungi", error)
                showConnectionProblem("Server belum dapat dihubungi. Mencoba lagi...")
            }
            try {
                Thread.sleep(delayMs)
            } catch (_: InterruptedException) {
                return
            }
        }
    }

    /** One step of the pairing; returns how long to wait before the next. */
    private fun checkPairing(): Long {
        val playerToken = database.getMeta(META_PLAYER_TOKEN).orEmpty()
        if (playerToken.isBlank()) {
            registerDevice()
            return PENDING_POLL_MS
        }
        val status = pairingApiClient.getStatus(playerToken)
        val expiresAtMs = database.getMeta(META_ACTIVATION_EXPIRES_AT)?.toLongOrNull() ?: 0L
        when (status.state) {
            "ACTIVE" -> {
                saveMosque(status.mosque)
                playerSyncClient.syncPlayer(playerToken)
                remoteCommandServer.syncControlCredential(playerToken)
                runOnUiThread {
                    reloadDisplayData()
                    pairingState = TvPairingState(stage = STAGE_PAIRED)
                }
                refreshPrayerScheduleIfDue()
                return ACTIVE_POLL_MS
            }
            "PENDING" -> if (System.currentTimeMillis() < expiresAtMs) {
                showActivationCode("Menunggu pairing dari aplikasi remote...")
                return PENDING_POLL_MS
            }
            // An expired code only needs a new one; any other state means the TV was revoked.
            "EXPIRED" -> Unit
            else -> clearPairing()
        }
        registerDevice()
        return PENDING_POLL_MS
    }

    /**
     * Seven days of prayer times for the mosque's coordinates, fetched once paired and again when a
     * new day begins, on this thread; the server clock read with them is kept for the TV's clock.
     */
    private fun refreshPrayerScheduleIfDue() {
        val profile = database.getMosqueProfile()
        val latitude = profile.latitude ?: return
        val longitude = profile.longitude ?: return
        if (database.getPrayerDays().firstOrNull()?.dateKey == LocalDate.now().toString()) return
        try {
            val result = TvPrayerScheduleClient().fetchSevenDays(latitude, longitude)
            database.replacePrayerDays(result.days)
            database.saveClockState(LocalClockState(result.serverEpochMs, result.capturedAtMs, result.timezone))
            runOnUiThread { reloadDisplayData() }
        } catch (error: Exception) {
            Log.w(TAG, "Jadwal shalat belum dapat diambil", error)
        }
    }

    private fun registerDevice() {
        val result = pairingApiClient.registerDevice(deviceUid(), deviceName(), appVersion())
        database.putMeta(META_PLAYER_ID, result.playerId)
        database.putMeta(META_PLAYER_TOKEN, result.playerToken)
        database.putMeta(META_ACTIVATION_CODE, result.activationCode)
        database.putMeta(META_ACTIVATION_EXPIRES_AT, result.expiresAtMs.toString())
        showActivationCode("Menunggu pairing dari aplikasi remote...")
    }

    private fun saveMosque(mosque: TvPairingMosque?) {
        if (mosque == null) return
        val existing = database.getMosqueProfile()
        // The cached logo is kept only while the logo URL stays the same.
        val logoLocalPath = logoStorage.ensureLogo(
            mosque.logoUrl,
            mosque.publicId,
            mosque.profileVersion,
            if (existing.logoUrl == mosque.logoUrl) existing.logoLocalPath else ""
        )
        database.saveMosqueProfile(
            LocalMosqueProfile(
                mosquePublicId = mosque.publicId,
                name = mosque.name,
                address = mosque.address,
                latitude = mosque.latitude,
                longitude = mosque.longitude,
                logoUrl = mosque.logoUrl,
                logoLocalPath = logoLocalPath,
                profileVersion = mosque.profileVersion
            )
        )
    }

    // A revoked TV forgets its mosque, its player and the remote's access.
    private fun clearPairing() {
        database.clearMosqueData()
        remoteCommandServer.resetLocalControl()
        runOnUiThread {
            reloadDisplayData()
            pairingState = TvPairingState()
        }
    }

    private fun showActivationCode(message: String) {
        val state = TvPairingState(
            stage = STAGE_WAITING,
            activationCode = database.getMeta(META_ACTIVATION_CODE).orEmpty(),
            expiresAtMs = database.getMeta(META_ACTIVATION_EXPIRES_AT)?.toLongOrNull() ?: 0L,
            message = message
        )
        runOnUiThread { pairingState = state }
    }

    // A paired TV keeps its screen; an unpaired one tells why no code is shown. Returns the retry delay.
    private fun showConnectionProblem(message: String): Long {
        runOnUiThread {
            if (pairingState.stage != STAGE_PAIRED) pairingState = pairingState.copy(message = message)
        }
        return RETRY_DELAY_MS
    }

    @SuppressLint("HardwareIds")
    private fun deviceUid(): String {
        return Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
            .ifBlank { UUID.randomUUID().toString() }
    }

    private fun deviceName(): String = (Build.MODEL ?: "").trim().ifBlank { "TV Display Masjid" }

    private fun appVersion(): String {
        return try {
            packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
        } catch (_: Exception) {
            ""
        }
    }

    companion object {
        private const val TAG = "TvDisplayActivity"
        private const val API_BASE_URL = "https://remote-host.example/api"
        private const val META_PLAYER_ID = "player_id"
        private const val META_PLAYER_TOKEN = "player_token"
        private const val META_ACTIVATION_CODE = "activation_code"
        private const val META_ACTIVATION_EXPIRES_AT = "activation_expires_at_ms"
        private const val PENDING_POLL_MS = 3_000L
        private const val ACTIVE_POLL_MS = 10_000L
        private const val RETRY_DELAY_MS = 5_000L
    }
}

@Composable
private fun TvDisplayScreen(pairing: TvPairingState, display: TvDisplayData) {
    Box(
        Modifier.fillMaxSize().background(Color(0xFF061321)),
        contentAlignment = Alignment.Center
    ) {
        if (pairing.stage == STAGE_PAIRED) {
            PairedContent(display)
        } else {
            PairingContent(pairing)
        }
    }
}

// What a paired TV shows: the full display.
@Composable
private fun PairedContent(display: TvDisplayData) {
    TvMosqueDisplay(display)
}

@Composable
private fun PairingContent(pairing: TvPairingState) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        BasicText(
            "Pairing TV Display Masjid",
            style = TextStyle(color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        )
        if (pairing.stage == STAGE_WAITING && pairing.activationCode.isNotBlank()) {
            BasicText(
                "Buka aplikasi remote, menu TV Player, lalu masukkan kode ini:",
                style = TextStyle(color = Color(0xFF9FB0C0), fontSize = 20.sp)
            )
            BasicText(
                pairing.activationCode,
                style = TextStyle(color = Color(0xFFA8FF1A), fontSize = 96.sp, fontWeight = FontWeight.Bold, letterSpacing = 12.sp)
            )
            BasicText(
                "Berlaku sampai " + Instant.ofEpochMilli(pairing.expiresAtMs)
                    .atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("HH:mm")),
                style = TextStyle(color = Color(0xFF9FB0C0), fontSize = 20.sp)
            )
        }
        BasicText(
            pairing.message.ifBlank { "Menghubungkan ke server..." },
            style = TextStyle(color = Color.White, fontSize = 20.sp)
        )
    }
}
