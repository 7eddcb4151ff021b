package com.rennovel.masjidremote

import android.graphics.Color
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.rennovel.masjidremote.data.session.SessionManager
import com.rennovel.masjidremote.databinding.LayoutLiveBinding

import java.io.IOException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Streams the phone camera to the paired TV. The phone serves the stream on the LAN and tells the
 * TV its URL through the local API.
 */
class Code_live : AppCompatActivity() {
    private lateinit var binding: LayoutLiveBinding
    private lateinit var session: SessionManager
    internal lateinit var tvClient: TvLocalControlClient
    private var streamServer: ServerSocket? = null
    private var streamUrl: String? = null
    // Counted down when the first encoded frame is ready, so the TV is not told to start on an
    // empty stream.
    private var firstFrame = CountDownLatch(1)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        session = SessionManager(this)
        // Returns before binding is inflated when the user is logged out.
        if (!session.isLoggedIn) return finish()
        binding = LayoutLiveBinding.inflate(layoutInflater)
        setContentView(binding.root)
        tvClient = TvLocalControlClient(this, session.mosqueId)

        window.statusBarColor = Color.parseColor("#061321")
        window.navigationBarColor = Color.parseColor("#061321")

        binding.actionBack.setOnClickListener { finish() }
    }

    /**
     * Opens a fresh server socket on a free port and returns its tcp:// URL on the phone's LAN
     * address; any earlier server is closed first.
     */
    internal suspend fun startStreamServer(): String = withContext(Dispatchers.IO) {
        streamServer?.close()
        firstFrame = CountDownLatch(1)
        val host = tvClient.getLocalIpv4Address() ?: lanIpv4Address()
            ?: throw IOException("Alamat jaringan lokal ponsel tidak ditemukan")
        val server = ServerSocket(0)
        streamServer = server
        "tcp://$host:${server.localPort}".also { streamUrl = it }
    }

    internal fun waitForFirstFrame(timeoutMs: Long): Boolean =
        firstFrame.await(timeoutMs, TimeUnit.MILLISECONDS)

    internal fun currentStreamUrl(): String? = streamUrl

    // Without Wi-Fi info, takes the first IPv4 address of an up interface, Wi-Fi before Ethernet.
    private fun lanIpv4Address(): String? = NetworkInterface.getNetworkInterfaces().toList()
        .filter { it.isUp && !it.isLoopback }
        .sortedWith(RemoteLanInterfaceComparator())
        .flatMap { it.inetAddresses.toList() }
        .firstOrNull { it is Inet4Address }
        ?.hostAddress

    override fun onDestroy() {
        streamServer?.close()
        super.onDestroy()
    }
}
