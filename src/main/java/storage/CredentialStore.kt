package storage

import android.content.Context
import android.provider.Settings
import android.util.Base64
import org.json.JSONObject
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * The pairing of this device, kept in the preferences file "hbx_mobile_pairing". The device token is
 * stored encrypted with AES-GCM as "device_token_iv" + "device_token_cipher", under a key the app
 * generates once and keeps in the same file. The installation id outlives clear().
 */
class CredentialStore(context: Context) {
    private val context = context.applicationContext
    private val prefs = this.context.getSharedPreferences("hbx_mobile_pairing", Context.MODE_PRIVATE)

    /** The device token, or null when this device is not paired. */
    fun storedToken(): String? {
        val iv = prefs.getString("device_token_iv", null) ?: return null
        val data = prefs.getString("device_token_cipher", null) ?: return null
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)))
        return String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), Charsets.UTF_8)
    }

    fun saveDeviceToken(token: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The cipher draws a fresh IV for each encryption.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        val data = cipher.doFinal(token.toByteArray(Charsets.UTF_8))
        prefs.edit()
            .putString("device_token_iv", Base64.encodeToString(cipher.iv, Base64.NO_WRAP))
            .putString("device_token_cipher", Base64.encodeToString(data, Base64.NO_WRAP))
            .apply()
    }

    /** A random id made on first use and kept for this installation. */
    fun installationId(): String =
        prefs.getString("installation_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("installation_id", it).apply()
        }

    fun hardwareId(): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)?.takeIf { it.isNotBlank() }

    /** The session the server registered for the device token, as JSON text. */
    fun readSession(): String? = prefs.getString("session", null)

    fun saveSession(session: String) {
        prefs.edit().putString("session", session).apply()
    }

    /** What the web app needs to act for this device, or null when it is not paired. */
    fun currentCredentials(): JSONObject? =
        storedToken()?.takeIf { it.isNotBlank() }?.let {
            JSONObject().put("deviceToken", it).put("installationId", installationId())
        }

    fun clear() {
        prefs.edit().remove("device_token_iv").remove("device_token_cipher").remove("session").apply()
    }

    private fun key(): SecretKeySpec {
        val stored = prefs.getString("device_token_key", null)
        val raw = if (stored != null) {
            Base64.decode(stored, Base64.NO_WRAP)
        } else {
            KeyGenerator.getInstance("AES").apply { init(256) }.generateKey().encoded.also {
                prefs.edit().putString("device_token_key", Base64.encodeToString(it, Base64.NO_WRAP)).apply()
            }
        }
        return SecretKeySpec(raw, "AES")
    }

    private companion object {
        const val TRANSFORMATION = "AES/GCM/NoPadding"
    }
}
