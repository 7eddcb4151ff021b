// Stand-in for the network service discovery (mDNS) of Android's NsdManager: a Robolectric shadow
// (registered by the shadows= line of src/test/resources/robolectric.properties). Not part of the app.
// What one NsdManager in this process registers, every NsdManager discovers and resolves to 127.0.0.1.
// Callbacks come on a thread of their own, as the real service's do, never on the main thread.
package com.rennovel.stubs

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress
import java.util.concurrent.Executors

@Implements(NsdManager::class)
class LoopbackNsd : ShadowNsdManager() {
    companion object {
        private val registered = LinkedHashMap<NsdManager.RegistrationListener, NsdServiceInfo>()
        private val discovering = LinkedHashMap<NsdManager.DiscoveryListener, String>()
        private val callbacks = Executors.newSingleThreadExecutor { Thread(it, "LoopbackNsd").apply { isDaemon = true } }

        private fun norm(type: String?) = type.orEmpty().trim('.')

        private fun copy(info: NsdServiceInfo, withHost: Boolean) = NsdServiceInfo().apply {
            serviceName = info.serviceName
            serviceType = norm(info.serviceType) + "."
            if (withHost) {
                port = info.port
                host = InetAddress.getByName("127.0.0.1")
            }
        }

        private fun later(action: () -> Unit) = callbacks.execute { synchronized(registered) { action() } }

        @Resetter @JvmStatic fun resetLoopback() {
            synchronized(registered) { registered.clear(); discovering.clear() }
            ShadowNsdManager.reset()
        }
    }

    /**
     * The protocolType is ignored and the info is not checked here, while NsdManager throws
     * IllegalArgumentException for a protocol other than PROTOCOL_DNS_SD or a listener already in
     * use; here a listener given again just replaces its earlier entry.
     */
    @Implementation
    override fun registerService(info: NsdServiceInfo, protocolType: Int, listener: NsdManager.RegistrationListener) = later {
        registered[listener] = info
        listener.onServiceRegistered(copy(info, false))
        discovering.filterValues { norm(it) == norm(info.serviceType) }.keys.forEach { it.onServiceFound(copy(info, false)) }
    }

    @Implementation
    override fun unregisterService(listener: NsdManager.RegistrationListener) = later {
        val info = registered.remove(listener) ?: return@later
        listener.onServiceUnregistered(info)
        discovering.filterValues { norm(it) == norm(info.serviceType) }.keys.forEach { it.onServiceLost(copy(info, false)) }
    }

    @Implementation
    override fun discoverServices(serviceType: String, protocolType: Int, listener: NsdManager.DiscoveryListener) = later {
        discovering[listener] = serviceType
        listener.onDiscoveryStarted(serviceType)
        registered.values.filter { norm(it.serviceType) == norm(serviceType) }.forEach { listener.onServiceFound(copy(it, false)) }
    }

    @Implementation
    override fun stopServiceDiscovery(listener: NsdManager.DiscoveryListener) = later {
        val type = discovering.remove(listener) ?: return@later
        listener.onDiscoveryStopped(type)
    }

    @Implementation
    override fun resolveService(info: NsdServiceInfo, listener: NsdManager.ResolveListener) = later {
        val hit = registered.values.firstOrNull { it.serviceName == info.serviceName && norm(it.serviceType) == norm(info.serviceType) }
        if (hit != null) listener.onServiceResolved(copy(hit, true)) else listener.onResolveFailed(info, NsdManager.FAILURE_INTERNAL_ERROR)
    }
}
