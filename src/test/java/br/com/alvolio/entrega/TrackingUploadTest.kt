/*
 * Tests the upload of queued tracking rows. queue() builds a position with
 * RotaService.buildPosition, enqueues an OutboxEvent for route "r9" and returns the position's
 * clientPointId. syncNow() runs StartupTask(app, 8) to flush the outbox to the ApiServer's
 * tracking endpoints. Assertions read server.tracking (sessions, events, positions, failStatus),
 * the outbox, TrackingStore and the JobScheduler's pending upload job. Each test starts from a
 * reset outbox instance and a newly registered device token.
 */
package br.com.alvolio.entrega

import android.app.job.JobScheduler
import apiserver.ApiServer
import apiserver.tracking
import app.dispatch.StartupTask
import app.bridge.BridgeMessageHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import storage.CredentialStore

@RunWith(RobolectricTestRunner::class)
class TrackingUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The route has no session id, and the first sync opens one: TrackingStore then returns the
     * server's id for "r9".
     */
    private val route = RouteInfo("r9", null, emptyList(), 50.0)
    private lateinit var server: ApiServer
    /**
     * n goes up with each queue() call, so each point gets its own capture time, 1_700_000_000_000
     * + n.
     */
    private var n = 0

    @Before
    fun setUp() {
        TrackingOutboxDatabase.instance = null
        server = ApiServer().start()
        CredentialStore(app).saveDeviceToken(server.registerDevice(JSONObject().put("installationId", "inst-1")))
    }

    @After
    fun tearDown() = server.close()

    private val outbox get() = MissionAnswerStore.getOutboxDatabase(app)
    /**
     * Read again on each access, and null when no upload job is scheduled.
     */
    private val job get() = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(TrackingUploadJobService.JOB_ID)

    private fun queue(type: SyncTrigger, lat: Double = -23.55): String {
        val point = TrackingLocationSample(lat, -46.63, 5.0, null, null, 1_700_000_000_000L + n, false)
        // The service is built but never created; it is used only to call buildPosition.
        val position = Robolectric.buildService(RotaService::class.java).get().buildPosition(route, point, type, "p${n++}")
        outbox.enqueue(OutboxEvent(route.routeId, null, position.clientPointId, type, "p$n", point.capturedAtMs, position))
        return position.clientPointId
    }

    private fun syncNow() = StartupTask(app, 8).run()

    @Test
    fun queuedRowsReachTheRouteSessionAndLeaveTheOutbox() {
        val arrival = queue(SyncTrigger.ARRIVAL)
        // The ARRIVAL row must arrive as an event and the PERIODIC rows as positions, in the order
        // they were queued.
        val positions = listOf(queue(SyncTrigger.PERIODIC), queue(SyncTrigger.PERIODIC))
        syncNow()

        val session = server.tracking.sessions.values.single()
        assertEquals("r9", session.getString("routeId"))
        assertEquals(listOf(arrival), server.tracking.events.map { it.getString("eventId") })
        assertEquals("ARRIVAL", server.tracking.events[0].getString("type"))
        assertEquals(positions, server.tracking.positions.map { it.getString("clientPointId") })
        assertTrue(outbox.pendingRouteIds().isEmpty())
        assertEquals(session.getString("id"), TrackingStore(app).sessionIdFor("r9"))
        // After a clean flush the upload job stays scheduled as a periodic job.
        assertTrue(job!!.isPeriodic)
    }

    @Test
    fun failuresKeepTheRowsRetryOrDropThePairing() {
        queue(SyncTrigger.PERIODIC)
        // With every tracking call answered 503, the rows stay queued and the job is rescheduled
        // with a 30,000 ms minimum latency.
        server.tracking.failStatus = 503
        assertEquals(TrackingFlushResult(true, true), RotaNotifier.flush(app))
        syncNow()
        assertEquals(1, outbox.pending("r9", 10).size)
        assertEquals(30_000L, job!!.minLatencyMillis)

        // The server no longer knows the device: the pairing goes and so does the schedule.
        server.tracking.failStatus = null
        // With the device record gone the server answers 401, which clears the stored token and
        // cancels the job, while the row stays queued.
        server.devices.clear()
        syncNow()
        assertNull(CredentialStore(app).storedToken())
        assertEquals(1, outbox.pending("r9", 10).size)
        assertNull(job)
    }

    @Test
    fun refusedPointsAndClosedSessionsLeaveTheQueue() {
        // An event whose point the server refuses goes again without it.
        val arrival = queue(SyncTrigger.ARRIVAL, lat = 95.0)
        syncNow()
        assertEquals(arrival, server.tracking.events.single().getString("eventId"))
        assertTrue(!server.tracking.events.single().has("point"))

        // Once the server reports the session closed, the route's rows are dropped and no more go.
        server.tracking.sessions.values.single().put("status", "CLOSED")
        queue(SyncTrigger.END)
        queue(SyncTrigger.PERIODIC)
        syncNow()
        // Two events: the first arrival and the END row. The PERIODIC row is never sent as a
        // position.
        assertEquals(2, server.tracking.events.size)
        assertTrue(server.tracking.positions.isEmpty())
        assertTrue(outbox.pendingRouteIds().isEmpty())
        assertTrue(TrackingStore(app).isRouteClosed("r9"))
    }

    @Test
    fun errorMessagesAndSessionsAreReadWithFallbacks() {
        val msg = { o: JSONObject, status: Int -> BridgeMessageHandler.extractErrorMessage(o, status) }
        // A trimmed userMessage wins; a blank one falls back to message; a non-string message
        // falls back to a generic text that includes the status, here 503.
        assertEquals("Rota encerrada", msg(JSONObject().put("userMessage", " Rota encerrada ").put("message", "x"), 409))
        assertEquals("Sem sessão", msg(JSONObject().put("userMessage", "  ").put("message", "Sem sessão"), 404))
        assertEquals("Falha HTTP 503 ao sincronizar o rastreamento.", msg(JSONObject().put("message", 42), 503))

        val parse = { s: String -> BridgeMessageHandler.parseSession(JSONObject(s)) }
        // The session id is trimmed and the status defaults to "ACTIVE". A blank routeId, or a
        // body with no "session" object, gives null.
        assertEquals(TrackingSession("s1", "r1", "ACTIVE"), parse("""{"session":{"id":" s1 ","routeId":"r1"}}"""))
        assertEquals("CLOSED", parse("""{"session":{"id":"s1","routeId":"r1","status":"CLOSED"}}""")?.status)
        assertNull(parse("""{"session":{"id":"s1","routeId":" "}}"""))
        assertNull(parse("""{"id":"s1","routeId":"r1"}"""))
    }
}
