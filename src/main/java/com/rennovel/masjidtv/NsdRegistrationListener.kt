/*
 * Receives Android network service discovery registration callbacks and logs successful
 * registration, registration failures and unregistration failures under the TvRemoteCommandServer
 * tag, keeping no state of its own.
 */
package com.rennovel.masjidtv

import android.net.nsd.NsdManager
import android.util.Log

class NsdRegistrationListener : NsdManager.RegistrationListener {
  override fun onServiceRegistered(serviceInfo: android.net.nsd.NsdServiceInfo) {
    Log.i("TvRemoteCommandServer", "NSD registered: ${serviceInfo.serviceName}")
  }
  override fun onRegistrationFailed(serviceInfo: android.net.nsd.NsdServiceInfo, errorCode: Int) {
    Log.w("TvRemoteCommandServer", "NSD registration failed: $errorCode")
  }
  /**
   * A successful unregistration is deliberately left unlogged.
   */
  override fun onServiceUnregistered(serviceInfo: android.net.nsd.NsdServiceInfo) {}
  override fun onUnregistrationFailed(serviceInfo: android.net.nsd.NsdServiceInfo, errorCode: Int) {
    Log.w("TvRemoteCommandServer", "NSD unregister failed: $errorCode")
  }
}
