/*
 * Turns Wi-Fi state broadcasts and ConnectivityManager network callbacks into integer state codes
 * for a single StateListener. onReceive maps WIFI_STATE_CHANGED_ACTION to codes 0 to 4. On
 * NETWORK_STATE_CHANGED_ACTION it re-registers the network callback, whose methods report 5 for
 * available, 8 for losing, 7 for lost and 10 for unavailable.
 */
package com.galvetia.bizmob.core.util

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.net.wifi.WifiManager

class ConnectivityReceiver(context: Context) : BroadcastReceiver() {

  private val wifiManager: WifiManager = context.getSystemService(Context.WIFI_SERVICE) as WifiManager
  private val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

  interface StateListener {
    fun onStateChanged(state: Int)
  }

  private var stateListener: StateListener? = null
  private var networkCallback: ConnectivityManager.NetworkCallback? = null

  /**
   * Each call unregisters the previous callback, then builds and registers a new one in
   * networkCallback.
   */
  fun registerNetworkCallback() {
    // Unregistering first keeps at most one callback registered per receiver; without it, each
    // call would add another callback alongside the old ones.
    networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
    // The request is built with no extra criteria, so it uses NetworkRequest.Builder's defaults.
    val builder = NetworkRequest.Builder()

    networkCallback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        stateListener!!.onStateChanged(5)
      }

      override fun onLosing(network: Network, maxMsToLive: Int) {
        super.onLosing(network, maxMsToLive)
        stateListener!!.onStateChanged(8)
      }

      override fun onLost(network: Network) {
        stateListener!!.onStateChanged(7)
      }

      override fun onUnavailable() {
        super.onUnavailable()
        stateListener!!.onStateChanged(10)
      }
    }

    connectivityManager.registerNetworkCallback(builder.build(), networkCallback!!)
  }

  fun setStateListener(listener: StateListener?) {
    stateListener = listener
  }

  override fun onReceive(context: Context, intent: Intent) {
    // Without a listener the broadcast is ignored entirely, including the callback re-registration
    // below.
    if (stateListener == null) {
      return
    }

    val action = intent.action

    if (action == WifiManager.WIFI_STATE_CHANGED_ACTION) {
      // The state is read from WifiManager at the time the broadcast is handled, not from the
      // intent extras.
      val wifiState = wifiManager.wifiState

      when (wifiState) {
        WifiManager.WIFI_STATE_DISABLING -> stateListener!!.onStateChanged(1)
        WifiManager.WIFI_STATE_DISABLED -> stateListener!!.onStateChanged(0)
        WifiManager.WIFI_STATE_ENABLING -> stateListener!!.onStateChanged(3)
        WifiManager.WIFI_STATE_ENABLED -> stateListener!!.onStateChanged(2)
        WifiManager.WIFI_STATE_UNKNOWN -> stateListener!!.onStateChanged(4)
      }
    }
    else if (action == WifiManager.NETWORK_STATE_CHANGED_ACTION) {
      // Every network state broadcast registers the callback anew, in place of the previous one.
      registerNetworkCallback()
    }
  }
}
