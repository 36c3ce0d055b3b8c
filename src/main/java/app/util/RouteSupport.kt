package app.util

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import storage.CredentialStore

object RouteSupport {
    /**
     * The web app's address with each credential (deviceToken, installationId) as a query
     * parameter; without credentials the address stays bare.
     */
    @JvmStatic
    fun buildUri(payload: String, credentials: JSONObject?): Uri {
        val builder = Uri.parse(payload).buildUpon()
        credentials?.keys()?.forEach { key -> builder.appendQueryParameter(key, credentials.optString(key)) }
        return builder.build()
    }

    /** The "settings" object of the session the server registered, or null without one. */
    @JvmStatic
    fun loadSettings(context: Context): JSONObject? =
        CredentialStore(context).readSession()?.let { runCatching { JSONObject(it).optJSONObject("settings") }.getOrNull() }
}
