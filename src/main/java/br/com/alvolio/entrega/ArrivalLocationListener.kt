/*
 * Checks each GPS fix against the shared list of stops and handles the first time the fix comes
 * within the shared radius of a stop. Any fix that arrives while there are stops goes first to the
 * service. Each stop not yet arrived at gets a great-circle distance check. On arrival, the stop
 * is marked in ArrivalState. If the current route is neither closed nor suspended, an ARRIVAL
 * event is queued in the outbox and a sync is scheduled. A delayed task is then posted on the
 * service handler, a notification is shown, and the stop is recorded as notified.
 */
package br.com.alvolio.entrega

import android.app.PendingIntent
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.UUID
import kotlin.math.pow
import app.dispatch.MultiTask
import util.LocationHelper

class ArrivalLocationListener(private val service: RotaService) : LocationListener {
    override fun onLocationChanged(location: Location) {
        // Returning before processLocation means fixes are not forwarded to the service while the
        // stop list is empty.
        if (ArrivalState.stops.isEmpty()) return
        service.processLocation(location, false)

        val raioMetros = ArrivalState.radiusMeters
        for (stop in ArrivalState.stops) {
            // A stop already in arrivedStopIds is skipped, so the arrival steps run at most once
            // per stop while its id stays in the set.
            if (stop.id in ArrivalState.arrivedStopIds) continue

            // Haversine distance in meters.
            val lat1 = location.latitude
            val lng1 = location.longitude
            val lat2 = stop.latitude
            val lng2 = stop.longitude
            // Mean Earth radius in meters times the central angle c in radians gives meters; for
            // example, two points 0.001° of latitude apart on one meridian give a ≈ 7.6e-11, c ≈
            // 1.745e-5 and a distance of about 111 m.
            val raioTerra = 6371e3
            val phi1 = Math.toRadians(lat1)
            val phi2 = Math.toRadians(lat2)
            val deltaLat = Math.toRadians(lat2 - lat1)
            val deltaLng = Math.toRadians(lng2 - lng1)

            val a = Math.sin(deltaLat / 2).pow(2) +
                Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLng / 2).pow(2)
            val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))
            val distanciaMetros = raioTerra * c

            // The test is inclusive, so a distance exactly equal to the radius counts as arrived.
            if (distanciaMetros <= raioMetros) {
                // The id is recorded before any later step, so an exception further down still
                // stops the next fix from repeating this arrival.
                ArrivalState.arrivedStopIds.add(stop.id)
                ArrivalState.onStopReached(service)

                val rota = ArrivalState.currentRoute()
                if (rota != null) {
                    val store = service.trackingStore
                    val routeId = rota.routeId
                    if (!store.isRouteClosed(routeId)) {
                        if (!service.trackingStore.isRouteSuspended(routeId)) {
                            val agora = System.currentTimeMillis()
                            val ultimaSaudePorRota = service.lastHealthByRoute
                            val pontoAtual = RotaService.toTrackPoint(location)
                            // The in-memory health point for the route wins, and the store's last
                            // saved point is used only when the map has none.
                            val lastHealth = ultimaSaudePorRota[routeId] ?: service.trackingStore.lastSavedPoint(routeId)
                            val emitirSaudeStep = LocationHelper.evaluateHealth(pontoAtual, lastHealth, agora)
                            // The current point is kept only when the health evaluation says to
                            // emit; otherwise it is null and the event is queued without a
                            // position.
                            val novaSaudePeriodica = pontoAtual.takeIf { emitirSaudeStep.shouldEmit }

                            if (novaSaudePeriodica != null) {
                                // The map is updated before enqueue, so it advances even when
                                // enqueue returns false, while the store is written only on
                                // success below.
                                ultimaSaudePorRota[routeId] = novaSaudePeriodica
                            }

                            val posicao = if (novaSaudePeriodica != null) {
                                service.buildPosition(rota, novaSaudePeriodica, SyncTrigger.ARRIVAL, stop.id)
                            } else null

                            // The route's own session id takes precedence, and the store's session
                            // for the route is the fallback.
                            val sessionId = rota.sessionId
                                ?: service.trackingStore.sessionIdFor(routeId)

                            service.trackingOutbox.bindSession(routeId, sessionId)
                            // Each event gets a fresh random UUID and the fix's timestamp; enqueue
                            // returns whether the event was accepted.
                            val enfileirado = service.trackingOutbox.enqueue(
                                OutboxEvent(
                                    routeId,
                                    sessionId,
                                    UUID.randomUUID().toString(),
                                    SyncTrigger.ARRIVAL,
                                    stop.id,
                                    agora,
                                    posicao
                                )
                            )
                            if (enfileirado && novaSaudePeriodica != null) {
                                service.trackingStore.saveLastPoint(routeId, novaSaudePeriodica)
                            }
                            // A sync is scheduled after every arrival on an open, unsuspended
                            // route, whether or not enqueue accepted the event.
                            OutboxSync.schedule(service)
                        }
                    }
                }

                // Any earlier task for this stop is removed and cancelled first, so at most one
                // delayed task per stop id sits in the map and the handler.
                val anterior = service.pendingArrivalTasks.remove(stop.id)
                if (anterior != null) {
                    service.handler.removeCallbacks(anterior)
                }
                val tarefa = MultiTask(service, 24, stop)
                service.pendingArrivalTasks[stop.id] = tarefa
                service.handler.postDelayed(tarefa, 1200L)

                try {
                    val intent = Intent(service, ChegadaActivity::class.java).apply {
                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        putExtra("nome", stop.name)
                        putExtra("paradaId", stop.id)
                    }
                    // The request code comes from the stop id's hash, so each stop keeps its own
                    // PendingIntent unless two hashes collide, and FLAG_UPDATE_CURRENT refreshes
                    // the extras for the same stop.
                    val pending = PendingIntent.getActivity(
                        service,
                        stop.id.hashCode(),
                        intent,
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                    val notification = NotificationCompat.Builder(service, "chegada")
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(stop.name)
                        .setContentText("Você chegou no endereço")
                        .setPriority(NotificationCompat.PRIORITY_HIGH)
                        .setCategory(NotificationCompat.CATEGORY_NAVIGATION)
                        .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_VIBRATE)
                        .setVibrate(longArrayOf(0L, 400L, 250L, 400L))
                        .setAutoCancel(true)
                        .setContentIntent(pending)
                        .addAction(
                            NotificationCompat.Action(
                                R.drawable.ic_notification,
                                "Abrir entrega",
                                pending
                            )
                        )
                        .build()
                    // The notification id is the same hash, so a repeat for one stop replaces its
                    // earlier notification.
                    NotificationManagerCompat.from(service).notify(stop.id.hashCode(), notification)
                } catch (e: Exception) {
                    // A failed notification does not interrupt arrival handling.
                }

                // This runs after the try, so the stop counts as notified even if building or
                // posting the notification threw.
                ArrivalState.notifiedStopIds.add(stop.id)
            }
        }
    }
}
