package br.com.alvolio.entrega

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.dispatch.StartupTask
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.time.Instant
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The queue of delivery commands and proof files the page hands over, sent to the server in order,
 * each once: commands over any validated network, proof files only over a validated unmetered one.
 * Rows stay queued until the server accepts them; the job scheduler retries while any fail.
 */
object OperationalUploader {
    /** TrackingUploadJobService takes job id 0. */
    const val JOB_ID = 1
    private const val RETRY_DELAY_MS = 30_000L

    /** True while a flush is queued or running on AppExecutors (reset by StartupTask 7). */
    val running = AtomicBoolean(false)
    private val queueLock = Any()
    private val flushLock = Any()

    fun enqueueCommand(context: Context, routeId: String, deliveryId: String, type: String, idempotencyKey: String, payload: JSONObject) {
        synchronized(queueLock) {
            val prefs = prefs(context)
            val commands = read(prefs, "commands")
            // A key already queued is not queued twice.
            if ((0 until commands.length()).any { commands.getJSONObject(it).getString("idempotencyKey") == idempotencyKey }) return@synchronized
            val rowId = prefs.getLong("next_row_id", 1L)
            commands.put(
                JSONObject().put("rowId", rowId).put("commandId", UUID.randomUUID().toString())
                    .put("routeId", routeId).put("deliveryId", deliveryId).put("type", type)
                    .put("idempotencyKey", idempotencyKey).put("payload", payload)
                    .put("capturedAtMs", System.currentTimeMillis()).put("attempts", 0)
            )
            prefs.edit().putString("commands", commands.toString()).putLong("next_row_id", rowId + 1).commit()
        }
        start(context)
    }

    fun enqueueProof(context: Context, routeId: String, deliveryId: String, type: String, file: File, mime: String) {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        val sha256 = digest.digest().joinToString("") { "%02x".format(it) }
        synchronized(queueLock) {
            val prefs = prefs(context)
            val proofs = read(prefs, "proofs").put(
                JSONObject().put("id", UUID.randomUUID().toString()).put("routeId", routeId)
                    .put("deliveryId", deliveryId).put("type", type).put("filePath", file.absolutePath)
                    .put("filename", file.name).put("mime", mime).put("byteSize", file.length())
                    .put("sha256", sha256).put("attempts", 0)
            )
            prefs.edit().putString("proofs", proofs.toString()).commit()
        }
        start(context)
    }

    /** Sends what is queued. pending: rows are left; retry: a later run may send them. */
    fun flush(context: Context): OperationalFlushResult {
        synchronized(flushLock) {
            val app = context.applicationContext
            val commands = pendingCommands(app)
            val proofs = pendingProofs(app)
            if (commands.isEmpty() && proofs.isEmpty()) return OperationalFlushResult(false, false)
            // Unpaired, nothing can be sent until a pairing stores a device token.
            val auth = AppExecutors.buildAuthPayload(app) ?: return OperationalFlushResult(true, false)
            val network = networkState(app)
            if (!network.validated) return OperationalFlushResult(true, true)
            for (command in commands) {
                try {
                    val body = JSONObject(auth.toString()).put("commandId", command.commandId)
                        .put("routeId", command.routeId).put("deliveryId", command.deliveryId).put("type", command.type)
                        .put("idempotencyKey", command.idempotencyKey).put("payload", command.payload)
                        .put("capturedAt", Instant.ofEpochMilli(command.capturedAtMs).toString())
                    AppExecutors.post("/mobile/logistica/operational/commands", body)
                    update(app, "commands", "rowId", command.rowId) { null }
                } catch (e: Exception) {
                    // Later commands wait behind the failed one, so the server sees them in order.
                    update(app, "commands", "rowId", command.rowId) { it.put("attempts", command.attempts + 1) }
                    return OperationalFlushResult(true, true)
                }
            }
            // Photos wait for Wi-Fi or another unmetered network, so they spend no mobile data.
            if (!network.unmetered) return OperationalFlushResult(proofs.isNotEmpty(), proofs.isNotEmpty())
            for (proof in proofs) {
                try {
                    var remoteId = proof.remoteId
                    if (remoteId == null) {
                        val body = JSONObject(auth.toString()).put("proofId", proof.id).put("routeId", proof.routeId)
                            .put("deliveryId", proof.deliveryId).put("type", proof.type).put("filename", proof.filename)
                            .put("mime", proof.mime).put("byteSize", proof.byteSize).put("sha256", proof.sha256)
                        val id = AppExecutors.post("/mobile/logistica/operational/proofs", body).getJSONObject("proof").getString("id")
                        // Kept before the upload, so a retry sends the file to the same proof.
                        update(app, "proofs", "id", proof.id) { it.put("remoteId", id) }
                        remoteId = id
                    }
                    upload(auth.getString("deviceToken"), remoteId, proof)
                    update(app, "proofs", "id", proof.id) { null }
                } catch (e: Exception) {
                    update(app, "proofs", "id", proof.id) { it.put("attempts", proof.attempts + 1) }
                    return OperationalFlushResult(true, true)
                }
            }
            return OperationalFlushResult(false, false)
        }
    }

    fun scheduleRetry(context: Context) = schedule(context.applicationContext, RETRY_DELAY_MS)

    /** Schedules the job while rows are queued, unless one is already scheduled. */
    fun scheduleIfNeeded(context: Context) {
        val app = context.applicationContext
        if (pendingCommands(app).isEmpty() && pendingProofs(app).isEmpty()) return
        if (app.getSystemService(JobScheduler::class.java)!!.getPendingJob(JOB_ID) != null) return
        schedule(app, 0L)
    }

    private fun start(context: Context) {
        if (running.compareAndSet(false, true)) {
            AppExecutors.executor.execute(StartupTask(context.applicationContext, 7))
        }
    }

    private fun schedule(app: Context, delayMs: Long) {
        // With only proofs left the job waits for an unmetered network.
        val network = if (pendingCommands(app).isEmpty()) JobInfo.NETWORK_TYPE_UNMETERED else JobInfo.NETWORK_TYPE_ANY
        val job = JobInfo.Builder(JOB_ID, ComponentName(app, OperationalUploadJobService::class.java))
            .setRequiredNetworkType(network)
            .setMinimumLatency(delayMs)
            .setBackoffCriteria(RETRY_DELAY_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
            .build()
        app.getSystemService(JobScheduler::class.java)!!.schedule(job)
    }

    private fun networkState(app: Context): OperationalNetworkState {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        val capabilities = connectivity.activeNetwork?.let { connectivity.getNetworkCapabilities(it) }
            ?: return OperationalNetworkState(false, false)
        return OperationalNetworkState(
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
        )
    }

    private fun upload(deviceToken: String, remoteId: String, proof: PendingOperationalProof) {
        val url = ServerAddress.api("https://api.veloz.example") + "/mobile/logistica/operational/proofs/$remoteId/content"
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.requestMethod = "PUT"
        connection.connectTimeout = 15000
        connection.readTimeout = 60000
        connection.doOutput = true
        connection.setFixedLengthStreamingMode(proof.byteSize)
        connection.setRequestProperty("Authorization", "Bearer $deviceToken")
        connection.setRequestProperty("Content-Type", proof.mime)
        try {
            connection.outputStream.use { output -> File(proof.filePath).inputStream().use { it.copyTo(output) } }
            val code = connection.responseCode
            if (code !in 200..299) throw StatusStateException("Falha HTTP $code ao enviar a prova.", code)
        } finally {
            connection.disconnect()
        }
    }

    private fun pendingCommands(app: Context): List<PendingOperationalCommand> = synchronized(queueLock) {
        val array = read(prefs(app), "commands")
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            PendingOperationalCommand(
                it.getLong("rowId"), it.getString("commandId"), it.getString("routeId"), it.getString("deliveryId"),
                it.getString("type"), it.getString("idempotencyKey"), it.getJSONObject("payload"),
                it.getLong("capturedAtMs"), it.getInt("attempts"),
            )
        }.sortedBy { it.rowId }
    }

    private fun pendingProofs(app: Context): List<PendingOperationalProof> = synchronized(queueLock) {
        val array = read(prefs(app), "proofs")
        (0 until array.length()).map { array.getJSONObject(it) }.map {
            PendingOperationalProof(
                it.getString("id"), it.getString("routeId"), it.getString("deliveryId"), it.getString("type"),
                it.getString("filePath"), it.getString("filename"), it.getString("mime"), it.getLong("byteSize"),
                it.getString("sha256"), it.optString("remoteId").ifBlank { null }, it.getInt("attempts"),
            )
        }
    }

    /** Rewrites the row whose [key] is [value]: [change] returns the new row, or null to remove it. */
    private fun update(app: Context, list: String, key: String, value: Any, change: (JSONObject) -> JSONObject?) {
        synchronized(queueLock) {
            val prefs = prefs(app)
            val array = read(prefs, list)
            val out = JSONArray()
            for (i in 0 until array.length()) {
                val row = array.getJSONObject(i)
                (if (row.get(key).toString() == value.toString()) change(row) else row)?.let { out.put(it) }
            }
            prefs.edit().putString(list, out.toString()).commit()
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences("hbx_operational_outbox", Context.MODE_PRIVATE)

    private fun read(prefs: SharedPreferences, list: String): JSONArray =
        runCatching { JSONArray(prefs.getString(list, "[]")) }.getOrElse { JSONArray() }
}
