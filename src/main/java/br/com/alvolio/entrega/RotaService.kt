/*
 * Runs a foreground location service for the route held in ArrivalState. start records the route
 * and starts the service; onCreate builds the stores, notification channels and text-to-speech;
 * onStartCommand subscribes arrivalListener to GPS updates. Fixes passed to processLocation are
 * filtered, throttled against the route's last health point, turned into JSON by buildPosition and
 * enqueued in the outbox, after which OutboxSync is scheduled. active and isRunning expose the
 * live instance, and onDestroy undoes the setup and ends ArrivalState.
 */
package br.com.alvolio.entrega

import android.annotation.SuppressLint
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.speech.tts.TextToSpeech
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import org.json.JSONObject
import util.LocationHelper
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Serviço em primeiro plano que acompanha a rota: grava as posições do motorista na fila de
 * rastreamento e avisa a chegada em cada parada (ArrivalLocationListener).
 */
class RotaService : Service() {

    companion object {
        /**
         * Every updateForeground call reuses this id, so the one ongoing notification has its text
         * replaced rather than a new one being added.
         */
        private const val NOTIFICATION_ID = 4100

        /**
         * Volatile so other threads see the instance set in onCreate and cleared in onDestroy.
         */
        @Volatile
        @JvmField
        var active: RotaService? = null

        @Volatile
        @JvmField
        var isRunning = false

        /** Começa a acompanhar a rota (MainActivity.startTracking). */
        @JvmStatic
        fun start(context: Context, route: RouteInfo) {
            // The route must be set before the service starts, because onStartCommand stops the
            // service when currentRoute() is null.
            ArrivalState.begin(route)
            ContextCompat.startForegroundService(context, Intent(context, RotaService::class.java))
        }

        /**
         * Speed and bearing become null when the fix lacks them, and a time of 0 or less is
         * replaced by the current clock.
         */
        @JvmStatic
        fun toTrackPoint(location: Location): TrackingLocationSample = TrackingLocationSample(
            location.latitude,
            location.longitude,
            location.accuracy.toDouble(),
            if (location.hasSpeed()) location.speed.toDouble() else null,
            if (location.hasBearing()) location.bearing.toDouble() else null,
            if (location.time > 0L) location.time else System.currentTimeMillis(),
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) location.isMock else @Suppress("DEPRECATION") location.isFromMockProvider,
        )
    }

    /**
     * Runs on the main thread; onDestroy removes every callback posted here.
     */
    val handler = Handler(Looper.getMainLooper())

    /** Tarefa de fala adiada de cada parada alcançada (MultiTask 24), por id da parada. */
    val pendingArrivalTasks: MutableMap<String, Runnable> = ConcurrentHashMap()

    /** Último ponto de saúde emitido por rota. */
    val lastHealthByRoute: MutableMap<String, TrackingLocationSample> = ConcurrentHashMap()

    @JvmField
    var textToSpeech: TextToSpeech? = null

    /**
     * Both stores are set in onCreate, so using them before onCreate throws.
     */
    lateinit var trackingStore: TrackingStore
    lateinit var trackingOutbox: TrackingOutboxDatabase
    private val arrivalListener = ArrivalLocationListener(this)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        trackingStore = TrackingStore(this)
        trackingOutbox = MissionAnswerStore.getOutboxDatabase(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(NotificationChannel("rota", "Rota em andamento", NotificationManager.IMPORTANCE_LOW))
            manager.createNotificationChannel(NotificationChannel("chegada", "Chegada na parada", NotificationManager.IMPORTANCE_HIGH))
        }
        // Initialization finishes asynchronously, so the engine is stored before it is ready.
        textToSpeech = TextToSpeech(this, TtsInitListener(2, this))
        active = this
        isRunning = true
    }

    @SuppressLint("MissingPermission")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs before the route check, so even a start that stops at once has
        // called it first.
        updateForeground("Acompanhando a rota")
        if (ArrivalState.currentRoute() == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        try {
            // Drops any earlier registration, then asks for GPS fixes every 5,000 ms or 10 m,
            // delivered on the main looper.
            manager.removeUpdates(arrivalListener)
            manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 10f, arrivalListener, Looper.getMainLooper())
            // The last known fix is recorded at once, without waiting for the health interval.
            manager.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { processLocation(it, true) }
        } catch (e: SecurityException) {
            // Without location permission the route is not tracked.
            stopSelf()
        }
        // If the system recreates the service, the route check above runs again.
        return START_STICKY
    }

    override fun onDestroy() {
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(arrivalListener)
        // Passing null clears all pending arrival tasks, and the map is cleared to match.
        handler.removeCallbacksAndMessages(null)
        pendingArrivalTasks.clear()
        textToSpeech?.shutdown()
        textToSpeech = null
        // Clearing the route means a later start needs a new one from start.
        ArrivalState.end()
        active = null
        isRunning = false
        super.onDestroy()
    }

    fun updateForeground(text: String) {
        val notification = NotificationCompat.Builder(this, "rota")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle("Rota em andamento")
            .setContentText(text)
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    /**
     * Grava a posição na fila quando a amostra é aceita e o ponto de saúde da rota está vencido
     * (ou [force]). Rotas encerradas ou suspensas não gravam nada.
     */
    fun processLocation(location: Location, force: Boolean) {
        val route = ArrivalState.currentRoute() ?: return
        val routeId = route.routeId
        // The closed or suspended status comes from the session saved in TrackingStore.
        if (trackingStore.isRouteClosed(routeId) || trackingStore.isRouteSuspended(routeId)) return
        val now = System.currentTimeMillis()
        val point = toTrackPoint(location)
        // The checks run in order: a mock fix is rejected first, then accuracy over 100 m (150 m
        // gives LOW_ACCURACY), then age over 120,000 ms (130,000 ms gives STALE).
        val decision = when {
            point.mock -> TrackingLocationDecision(false, rejectionCode = "MOCK_LOCATION")
            point.accuracyM > 100.0 -> TrackingLocationDecision(false, rejectionCode = "LOW_ACCURACY")
            now - point.capturedAtMs > 120_000L -> TrackingLocationDecision(false, rejectionCode = "STALE")
            else -> TrackingLocationDecision(true)
        }
        if (!decision.accepted) return
        // Memory is checked first; after a restart, the throttle resumes from the persisted point.
        val lastHealth = lastHealthByRoute[routeId] ?: trackingStore.lastSavedPoint(routeId)
        // force skips the health check, which is how the last known fix is recorded at once.
        if (!force && !LocationHelper.evaluateHealth(point, lastHealth, now).shouldEmit) return
        // This is kept in memory even if enqueue returns false, while only a queued point is
        // persisted below.
        lastHealthByRoute[routeId] = point
        val sessionId = route.sessionId ?: trackingStore.sessionIdFor(routeId)
        // Gives this session to earlier rows of the route that lacked one; a null or blank session
        // changes nothing.
        trackingOutbox.bindSession(routeId, sessionId)
        val position = buildPosition(route, point, SyncTrigger.PERIODIC, null)
        val queued = trackingOutbox.enqueue(
            OutboxEvent(routeId, sessionId, position.clientPointId, SyncTrigger.PERIODIC, null, now, position)
        )
        // enqueue returns false only for a duplicate eventId, and this one is a fresh UUID.
        if (queued) trackingStore.saveLastPoint(routeId, point)
        OutboxSync.schedule(this)
    }

    /**
     * Each position gets a random clientPointId. putOpt leaves out speedMps, bearingDeg and stopId
     * when they are null, and capturedAt is written as an ISO-8601 UTC instant.
     */
    fun buildPosition(route: RouteInfo, point: TrackingLocationSample, trigger: SyncTrigger, stopId: String?): TrackingPosition =
        TrackingPosition(
            UUID.randomUUID().toString(),
            JSONObject()
                .put("routeId", route.routeId)
                .put("lat", point.latitude)
                .put("lng", point.longitude)
                .put("accuracyM", point.accuracyM)
                .putOpt("speedMps", point.speedMps)
                .putOpt("bearingDeg", point.bearingDeg)
                .put("capturedAt", Instant.ofEpochMilli(point.capturedAtMs).toString())
                .put("mock", point.mock)
                .put("trigger", trigger.name)
                .putOpt("stopId", stopId)
        )
}
