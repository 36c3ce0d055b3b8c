package br.com.alvolio.entrega

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import app.bridge.BridgeMessageHandler
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Envia a fila de rastreamento à sessão da rota no servidor: PERIODIC sobe como posições, os
 * outros tipos como eventos. O que o servidor confirma sai da fila; o que ele recusa fica em
 * quarentena; falhas de rede e 5xx ficam para o JobScheduler tentar de novo.
 */
object RotaNotifier {
    private const val BATCH = 50
    private const val PERIODIC_MS = 15 * 60_000L
    private const val RETRY_MS = 30_000L

    /** True while a flush runs; a second flush at the same time leaves the rows to the first. */
    @JvmField
    val running = AtomicBoolean(false)

    fun flush(context: Context): TrackingFlushResult {
        if (!running.compareAndSet(false, true)) return TrackingFlushResult(true, false)
        try {
            val outbox = MissionAnswerStore.getOutboxDatabase(context)
            val store = TrackingStore(context)
            val api = BridgeMessageHandler(context)
            for (routeId in outbox.pendingRouteIds()) {
                when (flushRoute(routeId, outbox, store, api)) {
                    FailureHandling.RETRY -> return TrackingFlushResult(true, true)
                    // Without a pairing (or with one the server refused) nothing more can go.
                    FailureHandling.TERMINAL -> return TrackingFlushResult(true, false)
                    else -> {}
                }
            }
            return TrackingFlushResult(outbox.pendingRouteIds().isNotEmpty(), false)
        } finally {
            running.set(false)
        }
    }

    /** Sends the route's rows; null when they all left the queue, else how the flush must stop. */
    private fun flushRoute(routeId: String, outbox: TrackingOutboxDatabase, store: TrackingStore, api: BridgeMessageHandler): FailureHandling? {
        try {
            while (true) {
                // A closed route sends nothing more: its rows are dropped.
                if (store.isRouteClosed(routeId)) {
                    outbox.deleteRoute(routeId)
                    return null
                }
                val rows = outbox.pending(routeId, BATCH)
                if (rows.isEmpty()) return null
                val sessionId = rows.first().sessionId
                if (sessionId == null) {
                    outbox.bindSession(routeId, store.sessionIdFor(routeId) ?: openSession(routeId, store, api))
                    continue
                }
                val (positions, events) = rows.filter { it.sessionId == sessionId }.partition { it.type == SyncTrigger.PERIODIC.name }
                for (event in events) {
                    val response = try {
                        api.postTrackingEvent(sessionId, event)
                    } catch (e: Exception) {
                        val policy = when (handlingOf(e)) {
                            FailureHandling.TERMINAL -> return FailureHandling.TERMINAL
                            FailureHandling.RETRY -> RetryPolicy.RETRY
                            // A refused event goes again without its point before it is set aside.
                            FailureHandling.QUARANTINE ->
                                if (event.pointJson != null) RetryPolicy.RETRY_WITHOUT_POINT else RetryPolicy.QUARANTINE_AND_CONTINUE
                        }
                        when (policy) {
                            RetryPolicy.RETRY -> return FailureHandling.RETRY
                            RetryPolicy.RETRY_WITHOUT_POINT -> outbox.dropPoint(event.rowId)
                            RetryPolicy.QUARANTINE_AND_CONTINUE -> outbox.quarantine(event.rowId)
                        }
                        continue
                    }
                    if (acknowledge(response, listOf(event), outbox, store)) break
                }
                if (positions.isNotEmpty() && !store.isRouteClosed(routeId)) {
                    val response = try {
                        api.postPositions(sessionId, ArrayList(positions.map { TrackingPosition(it.eventId, it.pointJson ?: JSONObject()) }))
                    } catch (e: Exception) {
                        when (handlingOf(e)) {
                            FailureHandling.QUARANTINE -> positions.forEach { outbox.quarantine(it.rowId) }
                            else -> return handlingOf(e)
                        }
                        continue
                    }
                    acknowledge(response, positions, outbox, store)
                }
            }
        } catch (e: Exception) {
            return handlingOf(e)
        }
    }

    /** Finds the route's open session on the server, or opens one, and keeps it. */
    private fun openSession(routeId: String, store: TrackingStore, api: BridgeMessageHandler): String {
        val response = api.postJson("/mobile/logistica/tracking/sessions", api.deviceIdentity().put("routeId", routeId))
        val session = BridgeMessageHandler.parseSession(response) ?: throw IOException("Resposta sem sessão de rastreamento.")
        store.saveSession(session)
        return session.id
    }

    /**
     * Takes the acknowledged rows out of the queue and sets aside the ones the server left out;
     * true when the session is closed, so the route stops after this acknowledgement.
     */
    private fun acknowledge(response: JSONObject, sent: List<QueuedTrackingEvent>, outbox: TrackingOutboxDatabase, store: TrackingStore): Boolean {
        val plan = ackPlanOf(response)
        val acknowledged = plan.acknowledgedIds.filterIsInstance<String>().toSet()
        for (row in sent) {
            if (row.eventId in acknowledged) outbox.delete(row.rowId) else outbox.quarantine(row.rowId)
        }
        BridgeMessageHandler.parseSession(response)?.let(store::saveSession)
        return plan.stopAfterAcknowledgement
    }

    private fun ackPlanOf(response: JSONObject): TrackingAckPlan {
        val ids = LinkedHashSet<String>()
        val accepted = response.optJSONArray("acceptedIds")
        if (accepted != null) for (i in 0 until accepted.length()) ids.add(accepted.optString(i))
        return TrackingAckPlan(ids, BridgeMessageHandler.parseSession(response)?.status == "CLOSED")
    }

    private fun handlingOf(error: Exception): FailureHandling = when {
        error is SyncStateException -> FailureHandling.TERMINAL
        error is TrackingApiException && (error.status == 401 || error.status == 403) -> FailureHandling.TERMINAL
        error is TrackingApiException && error.status in 400..499 && error.status != 408 && error.status != 429 -> FailureHandling.QUARANTINE
        else -> FailureHandling.RETRY
    }

    private fun job(context: Context): JobInfo.Builder =
        JobInfo.Builder(TrackingUploadJobService.JOB_ID, ComponentName(context, TrackingUploadJobService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)

    /** Keeps a periodic upload scheduled; a job already waiting (a retry) is left as it is. */
    fun schedule(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        if (scheduler.getPendingJob(TrackingUploadJobService.JOB_ID) != null) return
        scheduler.schedule(job(context).setPeriodic(PERIODIC_MS).build())
    }

    fun scheduleRetry(context: Context) {
        val scheduler = context.getSystemService(JobScheduler::class.java) ?: return
        scheduler.schedule(job(context).setMinimumLatency(RETRY_MS).setBackoffCriteria(RETRY_MS, JobInfo.BACKOFF_POLICY_EXPONENTIAL).build())
    }

    fun cancelSchedule(context: Context) {
        context.getSystemService(JobScheduler::class.java)?.cancel(TrackingUploadJobService.JOB_ID)
    }
}
