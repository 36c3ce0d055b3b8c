/*
 * Robolectric tests for the outbox that holds delivery commands and proof files and sends them to
 * ApiServer. enqueueCommand and enqueueProof start a flush on AppExecutors, so tests drain that
 * executor before looking at the server. flush can also be called directly; its
 * OperationalFlushResult has both flags true when rows remain and both false when nothing is
 * pending. When rows remain, a JobScheduler job under OperationalUploader.JOB_ID is left pending,
 * and the tests check its latency and network type. network() replaces the capabilities of the
 * active network to make it metered or unmetered.
 */
package br.com.alvolio.entrega

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import apiserver.ApiServer
import app.dispatch.StartupTask
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import storage.CredentialStore
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class OperationalUploadTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: ApiServer
    private lateinit var token: String

    @Before
    fun setUp() {
        server = ApiServer().start()
        token = server.registerDevice(JSONObject().put("installationId", "inst-1"))
        CredentialStore(app).saveDeviceToken(token)
        // Tests start on a validated, unmetered network.
        network(unmetered = true)
    }

    @After
    fun tearDown() = runCatching { server.close() }.let { }

    private fun network(unmetered: Boolean) {
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        // VALIDATED is always added; NOT_METERED only for an unmetered network.
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        if (unmetered) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    /** Waits for the flush that enqueueing started on AppExecutors. */
    private fun drain() = AppExecutors.executor.submit {}.get(20, TimeUnit.SECONDS)

    /**
     * A small file with fixed bytes written to the cache dir, used as the proof content.
     */
    private fun photo() = File(app.cacheDir, "entrega.jpg").apply { writeBytes(byteArrayOf(-1, -40, -1, -32, 0, 16, -128, -1, -39)) }

    /**
     * Counts exact "METHOD path" strings the server logged.
     */
    private fun sent(request: String) = server.requests.count { it == request }

    private fun job() = app.getSystemService(JobScheduler::class.java)!!.getPendingJob(OperationalUploader.JOB_ID)

    @Test
    fun aQueuedCommandAndProofReachTheServerOnce() {
        // The command is keyed on the server by its idempotency key "cmd-1", with the given JSON
        // stored as its payload.
        OperationalUploader.enqueueCommand(app, "r1", "d1", "ENTREGUE", "cmd-1", JSONObject().put("recebedor", "Ana"))
        drain()
        OperationalUploader.enqueueProof(app, "r1", "d1", "FOTO", photo(), "image/jpeg")
        drain()

        val device = server.devices.getValue(token)
        assertEquals("Ana", device.getJSONObject("commands").getJSONObject("cmd-1").getJSONObject("payload").getString("recebedor"))
        val proofs = device.getJSONObject("proofs")
        val proof = proofs.getJSONObject(proofs.keys().next())
        assertTrue(proof.getBoolean("uploaded"))
        // Once both are sent, a further flush finds nothing pending.
        assertEquals(OperationalFlushResult(false, false), OperationalUploader.flush(app))
        // Each request went out exactly once: the command, the proof's metadata, and the proof
        // content under the id the server gave.
        assertEquals(1, sent("POST /mobile/logistica/operational/commands"))
        assertEquals(1, sent("POST /mobile/logistica/operational/proofs"))
        assertEquals(1, sent("PUT /mobile/logistica/operational/proofs/${proof.getString("id")}/content"))
    }

    @Test
    fun aFailureKeepsTheRowsAndAsksForARetry() {
        val base = server.baseUrl
        // The closed server's address refuses connections, so the flush fails.
        server.close()
        System.setProperty(ServerAddress.PROPERTY, base)
        OperationalUploader.enqueueCommand(app, "r1", "d1", "ENTREGUE", "cmd-1", JSONObject())
        drain()

        // The failure leaves a retry job with a 30 second minimum latency.
        assertEquals(30_000L, job()!!.minLatencyMillis)
        // The command is still queued.
        assertEquals(OperationalFlushResult(true, true), OperationalUploader.flush(app))
    }

    @Test
    fun proofsWaitForAnUnmeteredNetwork() {
        network(unmetered = false)
        OperationalUploader.enqueueProof(app, "r1", "d1", "FOTO", photo(), "image/jpeg")
        drain()

        // On a metered network the proof is not sent.
        assertEquals(0, sent("POST /mobile/logistica/operational/proofs"))
        // The retry job waits for an unmetered network.
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job()!!.networkType)
        assertEquals(OperationalFlushResult(true, true), OperationalUploader.flush(app))
        network(unmetered = true)
        // Once unmetered, the flush sends the proof and nothing remains.
        assertEquals(OperationalFlushResult(false, false), OperationalUploader.flush(app))
    }

    @Test
    fun anEmptyQueueReportsNothingPending() {
        assertEquals(OperationalFlushResult(false, false), OperationalUploader.flush(app))
        // The startup task with an empty queue schedules no job and contacts no server.
        StartupTask(app, 7).run()
        assertNull(job())
        assertTrue(server.requests.isEmpty())
    }
}
