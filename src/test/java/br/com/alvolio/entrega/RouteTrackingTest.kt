/*
 * Drives RotaService with simulated GPS fixes through Robolectric's LocationManager shadow and
 * checks what arriving at one stop produces: outbox rows, a notification on the "chegada" channel,
 * spoken text and the service's pending arrival tasks. setUp resets the shared
 * TrackingOutboxDatabase.instance and grants fine location. startRoute() starts the service
 * through RotaService.start, as the app does, and then builds it from the Intent that call
 * captured. feed() moves the main looper's clock before each fix, and later() advances it another
 * 1.5 s so delayed arrival work runs before the asserts.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.widget.Button
import android.widget.LinearLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RouteTrackingTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every fix lies due north of these coordinates, so its distance to the stop is the meters
     * passed to feed().
     */
    private val stop = Stop("p1", "Mercado Central", -23.5505, -46.6333)
    private lateinit var service: ServiceController<RotaService>

    @Before
    fun setUp() {
        TrackingOutboxDatabase.instance = null
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    }

    @After
    fun tearDown() {
        // Every test must call startRoute() first, or reading the lateinit service here throws.
        service.destroy()
    }

    private fun startRoute(routeId: String) {
        // The session id becomes "sessao-<routeId>", for example "sessao-r1", which the arrival
        // row must carry. The tests treat 100.0 as the stop radius: a fix at 101 m does not count
        // and one at 30 m does.
        RotaService.start(app, RouteInfo(routeId, "sessao-$routeId", listOf(stop), 100.0))
        // nextStartedService is the Intent RotaService.start passed to startService, and
        // startCommand delivers it with flags 0 and start id 1.
        service = Robolectric.buildService(RotaService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    /** Feeds a GPS fix [north] meters north of the stop, 6 s after the last (the service asks for 5 s). */
    private fun feed(north: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        val location = Location(LocationManager.GPS_PROVIDER).apply {
            // One degree of latitude is about 111,195 m, so feed(900.0) adds 900 / 111195, about
            // 0.00809 degrees.
            latitude = stop.latitude + north / 111_195.0
            longitude = stop.longitude
            accuracy = 8f
            time = System.currentTimeMillis()
            // Both clocks come from Robolectric's shadowed time, so each fix is as current as the
            // advanced looper.
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Reads up to 100 rows still waiting in the outbox for the route.
     */
    private fun rows(routeId: String) = MissionAnswerStore.getOutboxDatabase(app).pending(routeId, 100)

    private fun spoken() = shadowOf(service.get().textToSpeech).spokenTextList

    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    private fun later() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

    @Test
    fun crossingAStopRadiusQueuesOneArrivalNotifiesAndSpeaksOnce() {
        startRoute("r1")
        feed(900.0)
        // Only the step from 900 m to 30 m crosses the radius. The fix at 10 m stays inside and
        // must not add a second arrival.
        feed(30.0)
        feed(10.0)
        later()

        val arrivals = rows("r1").filter { it.type == "ARRIVAL" }
        assertEquals(1, arrivals.size)
        assertEquals("p1", arrivals[0].deliveryId)
        assertEquals("sessao-r1", arrivals[0].sessionId)
        // The first fix was the route's first health point; the arrival came too soon for another.
        assertEquals(listOf("PERIODIC"), rows("r1").filter { it.type != "ARRIVAL" }.map { it.type })
        assertEquals(listOf("Mercado Central"), notifications().filter { it.channelId == "chegada" }.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        assertEquals(listOf("Chegou: Mercado Central"), spoken())
        // After later(), the scheduled arrival task has run and been removed.
        assertTrue(service.get().pendingArrivalTasks.isEmpty())
    }

    @Test
    fun noArrivalOutsideTheRadiusNorOnAClosedRoute() {
        startRoute("r2")
        // 101 m is just outside the radius, and 400 m is further out still.
        feed(101.0)
        feed(400.0)
        later()
        assertTrue(rows("r2").none { it.type == "ARRIVAL" })
        assertTrue(notifications().none { it.channelId == "chegada" })
        assertTrue(spoken().isEmpty())

        // Closed on the server: the arrival still alerts, but nothing is queued for the route.
        TrackingStore(app).saveSession(TrackingSession("sessao-r2", "r2", "CLOSED"))
        // A fix at 0 m, on the stop itself.
        feed(0.0)
        later()
        assertTrue(rows("r2").none { it.type == "ARRIVAL" })
        // Exactly one "chegada" notification: the one for the closed route's arrival.
        assertEquals(1, notifications().count { it.channelId == "chegada" })
        assertEquals(listOf("Chegou: Mercado Central"), spoken())
    }

    @Test
    fun dismissingTheArrivalScreenCancelsTheScheduledAlarm() {
        startRoute("r3")
        // Right after entering at 5 m, and before later(), the arrival task for "p1" is still
        // pending.
        feed(5.0)
        assertTrue("p1" in service.get().pendingArrivalTasks)

        val intent = Intent(app, ChegadaActivity::class.java).putExtra("nome", stop.name).putExtra("paradaId", "p1")
        val activity = Robolectric.buildActivity(ChegadaActivity::class.java, intent).setup().get()
        // The arrival screen's content root must be a LinearLayout whose direct children include a
        // "Dispensar" button.
        val root = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!.getChildAt(0) as LinearLayout
        (0 until root.childCount).map { root.getChildAt(it) }.filterIsInstance<Button>().single { it.text == "Dispensar" }.performClick()
        later()

        assertFalse("p1" in service.get().pendingArrivalTasks)
        // The screen was dismissed before the delay ran out, so nothing was spoken and no arrival
        // notification remains.
        assertTrue(spoken().isEmpty())
        assertTrue(activity.isFinishing)
        assertTrue(notifications().none { it.channelId == "chegada" })
    }
}
