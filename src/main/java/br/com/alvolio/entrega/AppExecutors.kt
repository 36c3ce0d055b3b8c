package br.com.alvolio.entrega

import android.app.Activity
import android.content.Context
import android.os.Build
import com.google.firebase.messaging.FirebaseMessaging
import org.json.JSONArray
import org.json.JSONObject
import storage.CredentialStore
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The app's background work off the screens: push-token registration, mobile action reports and the
 * pending recado answers, run one at a time on one thread.
 */
object AppExecutors {

    /** Set by a 403 from push registration: the server refuses push for this device. */
    @Volatile
    var pushDisabled = false

    /** When PushTokenDispatch last handed a push token to registration. */
    @Volatile
    var lastDispatchAtMs = 0L

    val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /** Without force, the token is registered again only after this interval. */
    private const val REFRESH_INTERVAL_MS = 10 * 60 * 1000L

    /** The deviceToken + installationId pair the server asks for, or null while unpaired. */
    fun buildAuthPayload(context: Context): JSONObject? {
        val store = CredentialStore(context)
        val token = store.storedToken()?.trim().orEmpty()
        if (token.isBlank()) return null
        return JSONObject().put("deviceToken", token).put("installationId", store.installationId())
    }

    /** POSTs JSON to the server; a non-2xx answer throws StatusStateException with its status. */
    fun post(path: String, json: JSONObject): JSONObject {
        val connection = URL(ServerAddress.api("https://api.veloz.example") + path).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 15000
        connection.readTimeout = 25000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "VelozShell/2.0.1 Android/${Build.VERSION.SDK_INT}")
        try {
            connection.outputStream.use { it.write(json.toString().toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            val response = runCatching { JSONObject(raw) }.getOrNull() ?: JSONObject()
            if (code !in 200..299) {
                throw StatusStateException(response.optString("message").ifBlank { "Falha HTTP $code." }, code)
            }
            return response
        } finally {
            connection.disconnect()
        }
    }

    /** Sends the pending recado answers; the ones sent leave the list. */
    fun flush(context: Context) {
        val prefs = context.applicationContext.getSharedPreferences("hbx_missoes", Context.MODE_PRIVATE)
        val pending = runCatching { JSONArray(prefs.getString("recado_respostas_pendentes", "[]")) }.getOrNull() ?: return
        if (pending.length() == 0) return
        val json = buildAuthPayload(context) ?: return
        runCatching { post("/mobile/missoes/recados/respostas", json.put("respostas", pending)) }.getOrNull() ?: return
        val sent = (0 until pending.length()).map { pending.getJSONObject(it).toString() }.toSet()
        // An answer saved again while sending stays for the next flush.
        synchronized(MissionAnswerStore) {
            val current = runCatching { JSONArray(prefs.getString("recado_respostas_pendentes", "[]")) }.getOrElse { JSONArray() }
            val left = JSONArray()
            for (i in 0 until current.length()) {
                val answer = current.optJSONObject(i) ?: continue
                if (answer.toString() !in sent) left.put(answer)
            }
            prefs.edit().putString("recado_respostas_pendentes", left.toString()).commit()
        }
    }

    /** Asks Firebase Messaging for the token and hands it to registration; without force only after the interval. */
    fun refresh(context: Context, force: Boolean) {
        if (pushDisabled) return
        if (!force && System.currentTimeMillis() - lastDispatchAtMs < REFRESH_INTERVAL_MS) return
        val dispatch = PushTokenDispatch(this, context.applicationContext)
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { dispatch(it) }
        } catch (e: IllegalStateException) {
            // No FirebaseApp is configured in this process: there is no token to register.
        }
    }

    fun reportStatus(activity: Activity, actionId: String, status: String) =
        report(activity.applicationContext, JSONObject().put("actionId", actionId).put("status", status))

    fun reportStatus(activity: Activity, actionId: String, status: String, elapsedSeconds: Int, value: String) =
        report(
            activity.applicationContext,
            JSONObject().put("actionId", actionId).put("status", status)
                .put("elapsedSeconds", elapsedSeconds).put("value", value),
        )

    private fun report(context: Context, body: JSONObject) {
        executor.execute {
            val json = buildAuthPayload(context) ?: return@execute
            body.keys().forEach { json.put(it, body.get(it)) }
            // A failed report is not repeated.
            runCatching { post("/mobile/actions/status", json) }
        }
    }
}
