package connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/**
 * Reads the default network: online when it has internet, wifi when that network is Wi-Fi.
 */
object ConnectivityChecker {
    class Status(val online: Boolean, val wifi: Boolean)

    @JvmStatic
    fun check(context: Context): Status {
        val manager = context.getSystemService(ConnectivityManager::class.java)
        val caps = manager?.activeNetwork?.let { manager.getNetworkCapabilities(it) }
        return Status(
            caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true,
            caps?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
        )
    }
}
