// Stand-in for the camera's Wi-Fi access point, on Android's side: a Robolectric shadow of
// ConnectivityManager, registered in robolectric.properties. It touches no real Wi-Fi.
package com.lorvabex.chroma.monitor.stubs

import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.net.wifi.WifiNetworkSpecifier
import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowConnectivityManager
import org.robolectric.shadows.ShadowNetwork

@Implements(ConnectivityManager::class)
class CameraAccessPoint : ShadowConnectivityManager() {

    /**
     * Joins only a Wi-Fi request whose SSID pattern matches [ssid] and whose WPA2 passphrase is
     * [password]; anything else, or no access point on, is unavailable. The callback stays in the
     * parent's bookkeeping, so a test can have Android report the network lost.
     */
    @Implementation
    override fun requestNetwork(
        request: NetworkRequest, callback: ConnectivityManager.NetworkCallback, timeoutMs: Int,
    ) {
        super.requestNetwork(request, callback, timeoutMs)
        val specifier = request.networkSpecifier as? WifiNetworkSpecifier
        val joins = on && specifier != null && specifier.ssidPatternMatcher.match(ssid) &&
            specifier.wifiConfiguration.preSharedKey == "\"$password\""
        // Android answers later, from its own thread; a callback unregistered by then hears nothing.
        Handler(Looper.getMainLooper()).post {
            if (callback !in networkCallbacks) return@post
            if (joins) callback.onAvailable(ShadowNetwork.newInstance(++networks))
            else callback.onUnavailable()
        }
    }

    companion object {
        var on = true
        var ssid = "CHROMA-X100"
        var password = "chromamonitor"
        private var networks = 100
    }
}
