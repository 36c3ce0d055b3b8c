/*
 * Acts as one callback object for many unrelated APIs. The kind chosen by the constructor decides
 * what target holds, and each interface method casts target to the type its role needs, so calling
 * a method outside the constructed role fails at that cast. In the web message role, JSON requests
 * posted by the checkout page's main frame are checked and routed to the owning
 * RechargeCheckoutActivity, which replies through the page's reply proxy. Other roles forward menu
 * callbacks, build ContentInfo objects, release a latch when a task ends, keep a scope stack, wire
 * a transport runtime component, send a binder call, delegate a DataStore, and post tracking JSON
 * over HTTP using a credential store.
 */
package app.bridge

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.ContentInfo
import android.view.MenuItem
import android.view.autofill.AutofillManager
import android.webkit.WebView
import android.widget.EditText

import androidx.activity.result.ActivityResultCallback
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter
import androidx.appcompat.view.menu.SubMenuBuilder
import androidx.core.view.ContentInfoCompat
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.internal.JavaScriptReplyProxyImpl
import androidx.webkit.internal.WebViewFeatureInternal

import app.datatransport.DefaultSchedulerFactory
import app.datatransport.WorkInitializerFactory
import app.fragment.FragmentManagerState
import app.menu.Toolbar
import app.tasks.DispatchTask

import br.com.alvolio.entrega.QueuedTrackingEvent
import br.com.alvolio.entrega.RechargeCheckoutActivity
import br.com.alvolio.entrega.RechargePaymentTask
import br.com.alvolio.entrega.SyncStateException
import br.com.alvolio.entrega.TrackingApiException
import br.com.alvolio.entrega.TrackingPosition
import br.com.alvolio.entrega.TrackingSession

import com.google.android.datatransport.runtime.ExecutionModule_ExecutorFactory
import com.google.android.datatransport.runtime.dagger.internal.DoubleCheck
import com.google.android.datatransport.runtime.dagger.internal.InstanceFactory
import com.google.android.datatransport.runtime.scheduling.SchedulingConfigModule_ConfigFactory
import com.google.android.datatransport.runtime.scheduling.persistence.EventStoreModule_PackageNameFactory
import com.google.android.datatransport.runtime.time.TimeModule_EventClockFactory
import com.google.android.gms.common.api.GoogleApi
import com.google.android.gms.common.api.internal.RemoteCall
import com.google.android.gms.common.internal.BaseGmsClient
import com.google.android.gms.tasks.OnCanceledListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.tasks.TaskCompletionSource

import java.io.BufferedReader
import java.io.IOException
import java.lang.reflect.InvocationHandler
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import java.util.ArrayDeque
import java.util.ArrayList
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageBoundaryInterface
import org.chromium.support_lib_boundary.WebMessageListenerBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePayloadBoundaryInterface
import org.chromium.support_lib_boundary.WebMessagePortBoundaryInterface
import org.chromium.support_lib_boundary.util.BoundaryInterfaceReflectionUtil
import org.json.JSONArray
import org.json.JSONException
import kotlinx.coroutines.flow.Flow

import org.json.JSONObject

// Multi-role callback: [kind] selects the role and the type held in [target].
class BridgeMessageHandler(
    @JvmField val kind: Int,
    @JvmField var target: Any?,
) : WebMessageListenerBoundaryInterface, app.content.ContentInfoBuilder, RemoteCall<Any, Any>, ActivityResultCallback<Any?>,
    OnSuccessListener<Any?>, OnFailureListener, OnCanceledListener,
    DataStore<Preferences>, MenuBuilder.Callback, MenuPresenter.Callback {

    /**
     * Kind 5 stores the request as the target that accept later writes into the parcel; the caller
     * argument is not kept.
     */
    constructor(caller: GoogleApi<*>, request: app.gms.RemoteRequest) : this(5, request)

    /**
     * Kind 11 holds a credential store built on the application context, which deviceIdentity
     * reads and postJson clears on a 401 response.
     */
    constructor(context: Context) : this(11, storage.CredentialStore(context.applicationContext))

    /**
     * Unwraps the raw boundary message, drops anything that is not a well-formed request from the
     * allowed origin, and dispatches on the action field; each early return sends no reply at all.
     */
    override fun onPostMessage(
        view: WebView,
        message: InvocationHandler,
        sourceOrigin: Uri,
        isMainFrame: Boolean,
        replyProxy: InvocationHandler
    ) {
        val messageBoundary = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            WebMessageBoundaryInterface::class.java,
            message
        ) as WebMessageBoundaryInterface
        val portHandlers = messageBoundary.ports
        val ports = arrayOfNulls<BridgeMessageHandler>(portHandlers.size)
        for (index in portHandlers.indices) {
            // Each port sent with the message gets its own kind-13 wrapper whose target is the
            // cast port interface.
            val port = BridgeMessageHandler(13, false)
            port.target = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessagePortBoundaryInterface::class.java, portHandlers[index]
            ) as WebMessagePortBoundaryInterface
            ports[index] = port
        }
        // Payload types other than String and ArrayBuffer decode to null, and the message
        // is ignored.
        val webMessage: WebMessageCompat? = if (WebViewFeatureInternal.WEB_MESSAGE_ARRAY_BUFFER.isSupportedByWebView()) {
            // When the WebView supports array-buffer payloads, the payload carries its own type
            // tag; otherwise the message is read through the older string data accessor.
            val boundary = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
                WebMessagePayloadBoundaryInterface::class.java,
                messageBoundary.messagePayload
            ) as WebMessagePayloadBoundaryInterface
            when (boundary.type) {
                WebMessagePayloadBoundaryInterface.WebMessagePayloadType.TYPE_STRING -> WebMessageCompat(boundary.asString)
                WebMessagePayloadBoundaryInterface.WebMessagePayloadType.TYPE_ARRAY_BUFFER -> WebMessageCompat(boundary.asArrayBuffer)
                else -> null
            }
        } else {
            WebMessageCompat(messageBoundary.data)
        }
        if (webMessage == null) {
            return
        }
        val replyChannel = BoundaryInterfaceReflectionUtil.castToSuppLibClass(
            JsReplyProxyBoundaryInterface::class.java,
            replyProxy
        ) as JsReplyProxyBoundaryInterface
        // getOrCreatePeer returns the peer already attached to this boundary proxy and creates a
        // JavaScriptReplyProxyImpl only when none exists, so later replies reuse one peer.
        val peer = replyChannel.getOrCreatePeer { JavaScriptReplyProxyImpl(replyChannel) } as JavaScriptReplyProxy
        // In this role target must be the checkout activity; the cast runs before the origin
        // check, so a wrong target fails even for messages that would be rejected.
        val activity = target as RechargeCheckoutActivity

        // Only the main frame of the locally served checkout page may use the bridge.
        if (!isMainFrame || sourceOrigin.scheme != "https"
            || sourceOrigin.host != "appassets.androidplatform.net"
            || sourceOrigin.port != -1
        ) {
            // Only port -1 (no port given) passes, so an origin that names a port, even the
            // default one, is rejected.
            return
        }
        val type = webMessage.type
        // Only string and array-buffer messages get this far, so an array-buffer message throws
        // IllegalStateException here instead of being ignored.
        if (type != WebMessageCompat.TYPE_STRING) {
            val typeName = when (type) {
                WebMessageCompat.TYPE_STRING -> "String"
                WebMessageCompat.TYPE_ARRAY_BUFFER -> "ArrayBuffer"
                else -> "Unknown"
            }
            throw IllegalStateException(
                "Wrong data accessor type detected. " + typeName + " expected, but got " + "String"
            )
        }
        val data = webMessage.data ?: return
        // Data shorter than 2 characters, too short for an empty object, or longer than 16000 is
        // dropped; for example a 16001-character string returns here.
        if (data.length !in 2..16000) {
            return
        }
        // Malformed JSON is caught by runCatching and the message is dropped without a reply.
        val request = runCatching { JSONObject(data) }.getOrNull() ?: return
        val id = request.optString("id").trim()
        // The id is checked before any reply uses it, so a request with an id that fails the
        // activity's pattern gets no reply.
        if (!RechargeCheckoutActivity.REQUEST_ID_PATTERN.matches(id)) {
            return
        }
        val action = request.optString("action").trim()
        // A missing or non-object payload becomes an empty object; only the pay action reads it.
        val payload = request.optJSONObject("payload") ?: JSONObject()
        // bootstrap is handed to the activity executor as a DispatchTask with function code 4,
        // together with the id and peer it needs to reply later.
        when (action) {
            "bootstrap" -> activity.executor.execute(DispatchTask(activity, id, peer, functionCode = 4))

            "complete" -> {
                // complete succeeds only when an approved result is stored and not blank;
                // otherwise the page gets PAYMENT_NOT_APPROVED.
                val result = activity.approvedResult
                if (result != null && !result.isBlank()) {
                    activity.replySuccess(peer, id, JSONObject().put("completed", true))
                    // autofillCommitted keeps commit from running twice and stops close from
                    // cancelling a session that was already committed.
                    if (!activity.autofillCommitted) {
                        activity.getSystemService(AutofillManager::class.java)?.commit()
                        activity.autofillCommitted = true
                    }
                    // A new random UUID is written under a key built from the activity's packKey
                    // each time a recharge completes.
                    val editor = activity.getSharedPreferences("hbx_recharge_checkout_v1", Context.MODE_PRIVATE).edit()
                    editor.putString("intent_" + activity.packKey, UUID.randomUUID().toString())
                        .apply()
                    // The approved result travels back in the "hbxRechargeResult" extra.
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra("hbxRechargeResult", result))
                    activity.finish()
                    // Returning here keeps the not-approved error below from also being sent.
                    return
                }
                activity.replyError(
                    peer, id, "A recarga ainda não foi aprovada.",
                    "PAYMENT_NOT_APPROVED", 0
                )
            }

            "pay" -> {
                // Once a result is approved, pay sends the stored result again instead of starting
                // a new payment; if that stored string is not valid JSON, the JSONObject
                // constructor throws.
                val payloadJson = payload.toString()
                val result = activity.approvedResult
                if (result != null) {
                    activity.replySuccess(peer, id, JSONObject(result))
                    return
                }
                // compareAndSet lets only the first caller move paymentInFlight from false to
                // true; a second pay gets PAYMENT_IN_PROGRESS until the flag is cleared, which
                // this method never does.
                if (!activity.paymentInFlight.compareAndSet(false, true)) {
                    activity.replyError(
                        peer, id, "Um pagamento já está sendo processado.",
                        "PAYMENT_IN_PROGRESS", 0
                    )
                    return
                }
                activity.executor.execute(RechargePaymentTask(payloadJson, activity, peer, id))
            }

            "close" -> {
                activity.replySuccess(peer, id, JSONObject().put("closed", true))
                // Autofill is cancelled only when complete has not already committed it.
                if (!activity.autofillCommitted) {
                    activity.getSystemService(AutofillManager::class.java)?.cancel()
                }
                // The reply goes out first, before the activity finishes.
                activity.setResult(Activity.RESULT_CANCELED)
                activity.finish()
            }

            "autofill" -> {
                val autofillManager = activity.getSystemService(AutofillManager::class.java)
                // enabled is false when the service is missing or autofill is off; the page
                // receives the flag either way, and autofill is requested only after the WebView
                // takes focus.
                val enabled = autofillManager != null && autofillManager.isEnabled
                if (enabled) {
                    activity.webView.requestFocus()
                    autofillManager?.requestAutofill(activity.webView)
                }
                activity.replySuccess(peer, id, JSONObject().put("enabled", enabled))
            }

            else -> activity.replyError(
                peer, id, "Ação de checkout não permitida.",
                "ACTION_NOT_ALLOWED", 0
            )
        }
    }

    /**
     * Declares both features, so the WebView may deliver typed array-buffer payloads through the
     * payload interface that onPostMessage reads.
     */
    override fun getSupportedFeatures(): Array<String> = arrayOf(
        "WEB_MESSAGE_LISTENER",
        "WEB_MESSAGE_ARRAY_BUFFER"
    )

    /**
     * Kind 14 forwards the menu to the window callback as the support action bar feature and
     * always reports it handled; every other kind treats target as an ActionMenuPresenter.
     */
    override fun onOpenSubMenu(menu: MenuBuilder): Boolean {
        return when (kind) {
            14 -> {
                (target as app.menu.ActionMenuDelegate).window.callback?.onMenuOpened(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu)
                true
            }

            else -> {
                val presenter = target as app.menu.ActionMenuPresenter
                // The presenter's own root menu returns false; any other menu is forwarded, and
                // the result is true only when a callback exists and returns true.
                if (menu != presenter.menu) {
                    (menu as SubMenuBuilder).item.javaClass
                    presenter.callback?.onOpenSubMenu(menu) == true
                } else {
                    false
                }
            }
        }
    }

    override fun onCloseMenu(menu: MenuBuilder, closeAll: Boolean) {
        when (kind) {
            14 -> (target as app.menu.ActionMenuDelegate).checkCloseActionMenu(menu)

            else -> {
                // A submenu first closes its root menu without closing all; the presenter callback
                // then receives the original menu and flag.
                if (menu is SubMenuBuilder) {
                    menu.rootMenu.close(false)
                }
                (target as app.menu.ActionMenuPresenter).callback?.onCloseMenu(menu, closeAll)
            }
        }
    }

    /**
     * Kind 1 builds the platform ContentInfo from the builder in target, including any earlier
     * setExtras, setLinkUri or setFlags calls, and wraps it in the compat type.
     */
    override fun buildContentInfo(): ContentInfoCompat = ContentInfoCompat.toContentInfoCompat((target as ContentInfo.Builder).build())

    override fun onMenuModeChange(menu: MenuBuilder) {
        val toolbar = target as Toolbar
        val presenter = toolbar.menuView.presenter
        // While the presenter's overflow menu is showing, the providers are not notified.
        if (presenter != null && presenter.isOverflowMenuShowing()) {
            return
        }
        for (provider in toolbar.menuHost.menuProviders) {
            provider.manager.prepareOptionsMenu()
        }
    }

    /**
     * Returns false, so this callback never reports an item selection as handled.
     */
    override fun onMenuItemSelected(menu: MenuBuilder, item: MenuItem): Boolean {
        return false
    }

    override fun setExtras(bundle: Bundle?) {
        (target as ContentInfo.Builder).setExtras(bundle)
    }

    override fun setLinkUri(uri: Uri?) {
        (target as ContentInfo.Builder).setLinkUri(uri)
    }

    override fun setFlags(flags: Int) {
        (target as ContentInfo.Builder).setFlags(flags)
    }

    override fun onActivityResult(result: Any?) {
        // Turns the permission result map into parallel name and grant-code arrays in map order; a
        // map with one true entry gives PERMISSION_GRANTED at index 0.
        val grants = result as Map<*, *>
        val permissions = (grants.keys as Set<String>).toTypedArray()
        val values = ArrayList<Any?>(grants.values)
        val grantResults = IntArray(values.size)
        for (index in values.indices) {
            // Each value must be a Boolean, or the cast throws.
            grantResults[index] = if (values[index] as Boolean) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        }
        val manager = target as FragmentManagerState
        // Takes the oldest launched-fragment record and looks up its fragment by who; an empty
        // queue returns early.
        val info = manager.launchedFragments.pollFirst() ?: return
        manager.store.findByWho(info.who)
    }

    /**
     * Kind 12: the scope stack must be empty when a data item ends; otherwise the IOException
     * reports the depth and the top scope.
     */
    @Throws(IOException::class)
    fun assertScopeClosed() {
        val target = target as ArrayDeque<*>
        if (!target.isEmpty()) {
            throw IOException("data item not completed, stackSize: ${target.size} scope: ${currentScope()}")
        }
    }

    @Throws(IOException::class)
    fun checkScope(expectedScope: Long) {
        val scope = currentScope()
        if (scope == expectedScope) return
        // Only the scopes -1 and -2 are rejected; any other mismatch is tolerated.
        if (scope != -1L && scope != -2L) return
        // For example, expecting 5 and finding -2 throws, while expecting 5 and finding 3 returns.
        throw IOException("expected non-string scope or scope $expectedScope but found $scope")
    }

    fun currentScope(): Long {
        val target = target as ArrayDeque<*>
        // peek reads the head of the deque, which is the top of the stack; an empty stack counts
        // as scope 0.
        return if (target.isEmpty()) 0L else target.peek() as Long
    }

    /**
     * Cancel, failure and success all release the waiter the same way, and this handler keeps no
     * record of which one happened.
     */
    override fun onCanceled() {
        (target as CountDownLatch).countDown()
    }

    override fun onFailure(exception: Exception) {
        (target as CountDownLatch).countDown()
    }

    override fun onSuccess(response: Any?) {
        (target as CountDownLatch).countDown()
    }

    /**
     * Assembles the transport runtime graph from the Context in target; DoubleCheck.provider
     * memoizes each wrapped piece, so it is created once on first use and then shared.
     */
    fun build(): app.datatransport.TransportRuntimeComponent {
        val context = target as Context?
        if (context == null) {
            throw IllegalStateException(Context::class.java.canonicalName + " must be set")
        }
        val component = app.datatransport.TransportRuntimeComponent()
        component.executor = DoubleCheck.provider(ExecutionModule_ExecutorFactory.create())
        val contextHolder = InstanceFactory.create(context)
        // The context holder must be set before backendRegistry and schemaManager are created,
        // because both factories are built from it.
        component.context = contextHolder
        val creationContextFactory = app.datatransport.ContextFactories(contextHolder, 0)
        component.backendRegistry = DoubleCheck.provider(app.datatransport.RegistryStoreFactories(contextHolder, 12, creationContextFactory))
        val sharedContext = component.context
        // schemaManager wraps the same context holder with variant 1, while the creation context
        // factory above uses variant 0.
        component.schemaManager = app.datatransport.ContextFactories(sharedContext, 1)
        val packageNameProvider = DoubleCheck.provider(EventStoreModule_PackageNameFactory.create(sharedContext))
        // storeProvider is built from schemaManager and the package-name provider, so
        // schemaManager must be assigned first.
        val storeProvider = DoubleCheck.provider(app.datatransport.RegistryStoreFactories(component.schemaManager, 17, packageNameProvider))
        // One store provider instance is shared by both schedulers, the uploader and the work
        // initializer.
        component.eventStore = storeProvider
        val schedulingConfig = SchedulingConfigModule_ConfigFactory.create(TimeModule_EventClockFactory.create())
        // The work scheduler shares the store provider and uses a scheduling config driven by the
        // event clock.
        val workScheduler = app.datatransport.RuntimeFactories(sharedContext, storeProvider, schedulingConfig, 15)
        val executorProvider = component.executor
        val backendProvider = component.backendRegistry
        // The same store provider fills two argument slots of the default scheduler.
        val eventScheduler = DefaultSchedulerFactory(executorProvider, backendProvider, workScheduler, storeProvider, storeProvider)
        val uploader = app.datatransport.UploaderFactory()
        uploader.context = sharedContext
        uploader.backendRegistry = backendProvider
        uploader.eventStore = storeProvider
        uploader.workScheduler = workScheduler
        uploader.executor = executorProvider
        uploader.guard = storeProvider
        uploader.clientHealthMetricsStore = storeProvider
        val workInitializer = WorkInitializerFactory()
        workInitializer.executor = executorProvider
        workInitializer.eventStore = storeProvider
        workInitializer.workScheduler = workScheduler
        workInitializer.guard = storeProvider
        // The runtime is memoized and built last because it needs the scheduler, uploader and work
        // initializer already wired.
        component.transportRuntime = DoubleCheck.provider(app.datatransport.RuntimeFactories(eventScheduler, uploader, workInitializer, 12))
        return component
    }

    @Throws(JSONException::class)
    fun deviceIdentity(): JSONObject {
        // Kind 11: the stored token is trimmed, and a missing or blank token throws
        // SyncStateException before any request is sent.
        val store = target as storage.CredentialStore
        return JSONObject()
            .put(
                "deviceToken",
                store.storedToken()?.trim().orEmpty().ifBlank { throw SyncStateException("Aparelho não vinculado ao Veloz.") })
            .put("installationId", store.installationId())
    }

    @Throws(IOException::class)
    fun postJson(path: String, body: JSONObject): JSONObject {
        // The base from ServerAddress.api has its trailing slashes trimmed before path is
        // appended, so a base ending in a slash and a path starting with one join with a single
        // slash.
        val connection = URL(
            br.com.alvolio.entrega.ServerAddress.api("https://api.veloz.example").trimEnd('/') + path
        ).openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        // Waits up to 15 seconds to connect and 25 seconds per read.
        connection.connectTimeout = 15000
        connection.readTimeout = 25000
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("User-Agent", "VelozShell/2.0.1 Android/${Build.VERSION.SDK_INT}")
        try {
            // use closes the output stream after writing, so the body is complete before
            // responseCode is read.
            connection.outputStream.use { output ->
                output.write(body.toString().toByteArray(Charsets.UTF_8))
            }
            val code = connection.responseCode
            // A 2xx response is read from inputStream and any other from errorStream; a null
            // stream yields an empty string.
            val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // A blank or non-JSON body becomes an empty object, so error handling always has a
            // JSONObject to read.
            val response = if (raw.isBlank()) JSONObject() else (runCatching { JSONObject(raw) }.getOrNull()
                ?: JSONObject())
            if (code !in 200..299) {
                // A 401 clears the stored pairing before the exception is thrown.
                if (code == 401) {
                    (target as storage.CredentialStore).clear()
                }
                // The exception carries the extracted message, the status code, and the trimmed
                // code field, or null when that field is missing, blank or not a string.
                throw TrackingApiException(
                    extractErrorMessage(response, code),
                    code,
                    (response.opt("code") as? String)?.trim()?.ifBlank { null })
            }
            return response
        } finally {
            // disconnect runs after success and after every exception.
            connection.disconnect()
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun postTrackingEvent(
        sessionId: String,
        event: QueuedTrackingEvent
    ): JSONObject {
        // capturedAt is sent as an ISO-8601 UTC instant string; deliveryId is added only when not
        // blank and point only when not null.
        val body = deviceIdentity()
            .put("eventId", event.eventId)
            .put("type", event.type)
            .put(
                "capturedAt",
                Instant.ofEpochMilli(event.capturedAtMs).toString()
            )
            .apply {
                event.deliveryId
                    ?.takeIf { it.isNotBlank() }
                    ?.let { put("deliveryId", it) }
                event.pointJson?.let { put("point", it) }
            }
        // sessionId is placed into the path as given, without encoding.
        return postJson(
            path = "/mobile/logistica/tracking/sessions/$sessionId/events",
            body = body
        )
    }

    @Throws(IOException::class, JSONException::class)
    fun postPositions(
        sessionId: String,
        positions: ArrayList<TrackingPosition>
    ): JSONObject {
        // Each position adds its toJson form in list order; an empty list sends an empty points
        // array.
        val points = JSONArray().apply {
            positions.forEach { put(it.toJson()) }
        }
        return postJson(
            path = "/mobile/logistica/tracking/sessions/$sessionId/positions",
            body = deviceIdentity().put("points", points)
        )
    }

    override fun accept(client: Any, completion: Any) {
        // Kind 5 writes a status callback binder wrapping the completion source, then the stored
        // request, into the service's parcel and sends transaction code 2; the reader must take
        // them in that order.
        val gmsClient = client as BaseGmsClient<*>
        val taskSource = completion as TaskCompletionSource<Any?>
        val callback = app.gms.StatusCallback(taskSource, 0)
        val service = gmsClient.service as app.gms.ServiceProxy
        val request = target as app.gms.RemoteRequest
        val parcel = service.obtainData()
        parcel.writeStrongBinder(callback)
        app.gms.ParcelWriter.writeParcelable(parcel, request)
        service.transact(2, parcel)
    }

    /**
     * Delegates to the DataStore held in target, wrapping transform in an UpdateTransform with a
     * null second argument.
     */
    override suspend fun updateData(transform: suspend (t: Preferences) -> Preferences): Preferences =
        (target as DataStore<Preferences>).updateData(
            app.datastore.UpdateTransform(transform, null)
        )

    override val data: Flow<Preferences> get() = (target as DataStore<Preferences>).data

    /**
     * The flag is ignored; target starts null and must be set afterwards, as onPostMessage does
     * for port wrappers.
     */
    constructor(kind: Int, flag: Boolean) : this(kind = kind, target = null)

    /**
     * Kind 9 counts with an AtomicInteger, kind 12 keeps a scope stack, and every other kind waits
     * on a latch of count 1. Because of that count, the first call to onCanceled, onFailure or
     * onSuccess releases all waiters.
     */
    constructor(kind: Int) : this(kind, when (kind) {
        9 -> AtomicInteger(0)
        // 16 is only the starting capacity; the deque grows as scopes are pushed.
        12 -> ArrayDeque<Long>(16)
        else -> CountDownLatch(1)
    })

    /**
     * Kind 6 wraps the editor in a RegistryStoreFactories instance.
     */
    constructor(editor: EditText) : this(
        kind = 6, target = app.datatransport.RegistryStoreFactories(editor)
    )

    /**
     * Kind 1 starts a ContentInfo builder that the setters and buildContentInfo then use.
     */
    constructor(clipData: ClipData, source: Int) : this(
        1, ContentInfo.Builder(clipData, source)
    )

    companion object {
        @JvmStatic
        fun extractErrorMessage(obj: JSONObject, statusCode: Int): String {
            // Prefers a non-blank userMessage, then a non-blank message, then a generic text; for
            // example a blank message with status 500 falls through to the generic text containing
            // 500, and non-string values are skipped by the as? cast.
            val userMessage = (obj.opt("userMessage") as? String)?.trim()?.ifBlank { null }
            if (userMessage != null) return userMessage
            val message =
                (obj.opt("message") as? String)?.trim()?.ifBlank { null }
            if (message != null) return message
            return "Falha HTTP $statusCode ao sincronizar o rastreamento."
        }

        @JvmStatic
        fun parseSession(obj: JSONObject): TrackingSession? {
            val session = obj.optJSONObject("session") ?: return null
            val id = session.optString("id").trim()
            val routeId = session.optString("routeId").trim()
            // Returns null when the session object is missing or when id or routeId is blank after
            // trimming; status falls back to ACTIVE when absent and is not trimmed.
            if (id.isBlank() || routeId.isBlank()) return null
            return TrackingSession(
                id,
                routeId,
                session.optString("status", "ACTIVE")
            )
        }
    }
}
