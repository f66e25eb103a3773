package unnamed

import android.content.Context
import android.net.ConnectivityManager

/**
 * Tells whether the device has a connected network, as the sign-in screen checks before each step.
 */
class NetworkChecker private constructor() {

    companion object {
        val instance: NetworkChecker by lazy { NetworkChecker() }
    }

    @Suppress("DEPRECATION")
    fun isNetworkAvailable(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
