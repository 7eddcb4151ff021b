package com.rennovel.masjidremote

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onRoot
import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.model.AuthResponse
import com.rennovel.masjidremote.model.Mosque
import com.rennovel.masjidremote.model.User
import com.rennovel.masjidtv.TvDisplayActivity
import com.rennovel.stubs.StoredPlayer
import com.rennovel.stubs.localControlToken
import org.json.JSONObject
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Duration

/**
 * The TV display of a new mosque, paired on the cloud replacement, and its owner's remote connected
 * to it on the local network; the phone's Wi-Fi address is this machine's loopback.
 */
class PairedTv(private val tv: AndroidComposeTestRule<*, TvDisplayActivity>) {
    private val cloud = TestCloud.api
    val owner = TestCloud.masjidBaru("OWNER").single()
    lateinit var player: StoredPlayer

    /** Runs the main looper (and its clock, by step) until the condition holds. */
    fun tunggu(timeoutMs: Long = 30_000, stepMs: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Compose effects keep the rule's clock, the rest the main looper's.
            if (stepMs > 0) tv.mainClock.advanceTimeBy(stepMs)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(20)
        }
    }

    private fun nodesTv(): List<SemanticsNode> {
        fun semua(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::semua)
        return semua(tv.onRoot(useUnmergedTree = true).fetchSemanticsNode())
    }

    fun teksTv(): List<String> = nodesTv().flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }.map { it.text }

    fun tagsTv(): List<String> = nodesTv().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** Pairs the TV with the owner's mosque, logs the owner in and connects the remote to the TV. */
    fun sambungkan() {
        tunggu { teksTv().any { it.matches(Regex("\\d{6}")) } }
        val kode = teksTv().first { it.matches(Regex("\\d{6}")) }
        player = cloud.store.players.single { it.activation_code == kode }
        player.mosque_id = owner.mosque_id
        player.status = "ACTIVE"
        tunggu { "Masjid Al-Ikhlas" in teksTv() }

        val app = RuntimeEnvironment.getApplication()
        val wifi = app.getSystemService(android.net.wifi.WifiManager::class.java)
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getLoopbackAddress()) })
        val session = cloud.issueSession(owner)
        val mosque = cloud.mosqueOf(owner)
        SessionManager(app).saveAuthResponse(AuthResponse(
            access_token = session.access_token, refresh_token = session.refresh_token,
            user = User(owner.full_name, owner.role), mosque = Mosque(mosque.id, mosque.code, mosque.name)))
        val health = JSONObject(URL("http://127.0.0.1:8765/v1/health").readText())
        check(health.getString("player_id") == player.id) { "port 8765 is held by another TV" }
        // The remote keeps the TV it reached on the network, as the TV player screen leaves it.
        TvLocalControlClient(app, mosque.id).connect(TvDiscoveredTv("127.0.0.1", 8765, player.id), localControlToken(player))
    }

    fun getDariTv(path: String): JSONObject {
        val connection = URL("http://127.0.0.1:8765$path").openConnection() as HttpURLConnection
        connection.setRequestProperty("Authorization", "Bearer " + localControlToken(player))
        return JSONObject(connection.inputStream.bufferedReader().readText())
    }
}
