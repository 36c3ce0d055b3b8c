/*
 * Runs one of many small actions chosen by the numeric kind, casting its two untyped slots to
 * whatever that case needs. The actions include delivering credential results and errors, feeding
 * providers into lazy holders, registering a push token, driving activity and service steps,
 * finishing upload jobs, applying thread settings, completing futures and chaining serial tasks.
 * Case 19 builds a URI off the UI thread and posts new instances of kind 20 or 21 back through
 * runOnUiThread to record the outcome. No state is shared between cases beyond the objects placed
 * in the slots.
 */
package app.dispatch

import android.app.Activity
import android.app.Dialog
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.StrictMode
import android.speech.tts.TextToSpeech
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.credentials.playservices.controllers.BeginSignIn
import androidx.credentials.playservices.controllers.GetSignInIntent
import androidx.profileinstaller.ProfileInstallerInitializer
import app.common.UiTask
import app.components.LazyCollection
import app.components.LazyValue
import app.compat.BackInvokedObserver
import app.compat.SerialTaskRunner
import app.concurrent.TaskFuture
import app.concurrent.ThreadSettings
import app.dialog.AlertDialogBuilder
import app.errors.CredentialError
import app.errors.UnknownCredentialError
import app.futures.FutureSupport
import app.support.CallbackHolder
import app.util.RouteSupport
import br.com.alvolio.entrega.AppExecutors
import br.com.alvolio.entrega.ClearSessionAction
import br.com.alvolio.entrega.MainActivity
import br.com.alvolio.entrega.MainActivityClickListener
import br.com.alvolio.entrega.MainActivityDismissListener
import br.com.alvolio.entrega.NativeAppBridge
import br.com.alvolio.entrega.OpeningActivity
import br.com.alvolio.entrega.OperationalFlushResult
import br.com.alvolio.entrega.OperationalUploadJobService
import br.com.alvolio.entrega.OperationalUploader
import br.com.alvolio.entrega.PairingActivity
import br.com.alvolio.entrega.PendingActivityAction
import br.com.alvolio.entrega.RotaNotifier
import br.com.alvolio.entrega.RotaService
import br.com.alvolio.entrega.RouteInfo
import br.com.alvolio.entrega.StatusStateException
import br.com.alvolio.entrega.Stop
import br.com.alvolio.entrega.TrackingFlushResult
import br.com.alvolio.entrega.TrackingUploadJobService
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.firebase.inject.Provider
import java.util.Random
import java.util.concurrent.Callable
import kotlin.jvm.internal.Ref

class MultiTask : Runnable {
    /**
     * Selects the branch in run; any value outside 0..28 falls to the final case, which casts
     * second to JobInfoSchedulerService and first to JobParameters.
     */
    val kind: Int
    /**
     * Holds the payload for most kinds; for kind 13 it holds the Context.
     */
    val first: Any
    /**
     * Holds the object the action is performed on; for kind 13 it holds the push token string.
     */
    val second: Any

    /**
     * Fixes kind 13, push-token registration.
     */
    constructor(context: Context, pushToken: String) {
        kind = 13
        first = context
        second = pushToken
    }

    /**
     * The owner goes into second and the payload into first, the reverse of the parameter order;
     * each branch of run casts the slots to match.
     */
    constructor(owner: Any, type: Int, payload: Any) {
        kind = type
        second = owner
        first = payload
    }

    override fun run() {
        when (kind) {
            0 -> (second as ProfileInstallerInitializer).also {
                // From P onward the handler is an async one; older versions get a
                // plain main-looper Handler.
                val handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    Handler.createAsync(Looper.getMainLooper())
                } else {
                    Handler(Looper.getMainLooper())
                }
                // nextInt(1000) yields 0..999, so with the added 5000 the task runs 5000 to 5999
                // ms later; a draw of 250 gives 5250 ms.
                val delay = Random().nextInt(maxOf(1000, 1))
                // StartupTask kind 0 then hands the profile write to a one-thread executor, so the
                // main thread only schedules it.
                handler.postDelayed(StartupTask(first as Context, 0), (delay + 5000).toLong())
            }
            1 -> (second as ComponentActivity).also { activity ->
                val observer = BackInvokedObserver(first as OnBackPressedDispatcher, activity)
                // The observer is tied to the activity lifecycle, so it receives that activity's
                // lifecycle events from now on.
                activity.lifecycle.addObserver(observer)
            }
            // Only the exception's message is kept, and it may be null.
            2 -> (second as CallbackHolder).deliverError(UnknownCredentialError((first as Exception).message))
            // Kinds 3 to 5 reach the sign-in controller's callback: a successful response, the
            // error held in a Ref box, or a CredentialError.
            3 -> ((second as BeginSignIn.CredentialProviderBeginSignInController).callback as CallbackHolder).deliverResult(first as androidx.credentials.GetCredentialResponse)
            4 -> ((second as BeginSignIn.CredentialProviderBeginSignInController).callback as CallbackHolder).deliverError((first as Ref.ObjectRef<*>).element)
            5 -> ((second as BeginSignIn.CredentialProviderBeginSignInController).callback as CallbackHolder).deliverError(first as CredentialError)
            // The payload is passed on without a cast.
            6 -> (second as CallbackHolder).deliverError(first)
            // Kinds 7 to 10 mirror 3 to 5 for the sign-in intent controller, with kind 10 also
            // accepting a plain Exception.
            7 -> ((second as GetSignInIntent.CredentialProviderGetSignInIntentController).callback as CallbackHolder).deliverResult(first as androidx.credentials.GetCredentialResponse)
            8 -> ((second as GetSignInIntent.CredentialProviderGetSignInIntentController).callback as CallbackHolder).deliverError((first as Ref.ObjectRef<*>).element)
            9 -> ((second as GetSignInIntent.CredentialProviderGetSignInIntentController).callback as CallbackHolder).deliverError(first as CredentialError)
            10 -> ((second as GetSignInIntent.CredentialProviderGetSignInIntentController).callback as CallbackHolder).deliverError(first as Exception)
            11 -> (second as LazyValue).also { lazy ->
                val source = first as Provider<*>
                // A second call finds delegate already replaced and throws IllegalStateException
                // with this message.
                check(lazy.delegate === LazyValue.NOT_STARTED) { "provide() can be called only once." }
                // Swapping out the pending handler and installing the source happen under one
                // lock, so no other caller can take the same handler or see a half-updated state.
                val handler = synchronized(lazy) {
                    val pending = lazy.pendingHandler
                    lazy.pendingHandler = null
                    lazy.delegate = source
                    pending
                }
                // The pending handler must have been set before the value is provided; it is told
                // of the source outside the lock.
                handler!!.handle(source)
            }
            12 -> (second as LazyCollection).let { set ->
                val source = first as Provider<*>
                // While values is null, providers are queued in pending; once it exists, the
                // provider's value is fetched at once, inside the lock, and added.
                synchronized(set) {
                    if (set.values == null) {
                        set.pending.add(source)
                    } else {
                        set.values!!.add(source.get())
                    }
                }
            }
            13 -> (first as Context).also { context ->
                val pushToken = second as String
                // Registers the push token; 403 stops further attempts, 401 drops the stored device token
                if (!AppExecutors.pushDisabled) {
                    // A null payload means nothing is sent and no state changes.
                    val json = AppExecutors.buildAuthPayload(context)
                    if (json != null) {
                        json.put("pushToken", pushToken)
                        json.put("appVersion", "2.0.1 (40)")
                        // Any failure is captured rather than thrown; only the two status codes
                        // below change state, and success or other errors leave everything as it
                        // was.
                        val error = runCatching { AppExecutors.post("/mobile/actions/register-push", json) }.exceptionOrNull()
                        if (error is StatusStateException && error.statusCode == 403) {
                            AppExecutors.pushDisabled = true
                        } else if (error is StatusStateException && error.statusCode == 401) {
                            // Both stored parts of the device token are removed together; apply
                            // writes them in the background.
                            context.applicationContext.getSharedPreferences("hbx_mobile_pairing", Context.MODE_PRIVATE).edit()
                                .remove("device_token_iv").remove("device_token_cipher").apply()
                        }
                    }
                }
            }
            14 -> (second as MainActivity).also { activity ->
                val block = first as ClearSessionAction
                // The cleanup runs only while the activity is still alive; otherwise it is
                // skipped.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    block.invoke()
                }
            }
            15 -> (second as MainActivity).also { activity ->
                val block = first as PendingActivityAction
                if (!activity.isFinishing && !activity.isDestroyed) {
                    block.invoke()
                } else {
                    // On a finishing or destroyed activity the action still runs, but any
                    // exception from it is swallowed.
                    runCatching { block.invoke() }
                }
            }
            16 -> (second as MainActivity).also { activity ->
                val pending = first as RouteInfo
                // The route is stored first so it is kept whether tracking starts now or waits for
                // the disclosure dialog.
                activity.pendingRoute = pending
                val accepted = activity.getSharedPreferences("hbx_tracking_disclosure", Activity.MODE_PRIVATE).getBoolean("accepted_v1", false)
                // Tracking starts only with location access, background access and a recorded
                // acceptance all present.
                if (activity.hasLocationAccess() && activity.hasBackgroundAccess() && accepted) {
                    activity.startTracking()
                } else if (!activity.disclosureAsked) {
                    val existing: Dialog? = activity.disclosureDialog
                    // Prevents a second dialog while one is already on screen.
                    if (existing == null || !existing.isShowing) {
                        val builder = AlertDialogBuilder(activity)
                        builder.params.let { params ->
                            params.title = "Rastreamento da rota"
                            params.message = "Durante a rota, o Trajeto envia sua localização ao VPS e a exibe ao administrador. A notificação persistente fica visível e o envio para ao encerrar a rota."
                            params.positiveText = "Continuar"
                            // The click listeners are told apart only by the codes 2 and 3.
                            params.positiveListener = MainActivityClickListener(activity, 2)
                            params.negativeText = "Agora não"
                            params.negativeListener = MainActivityClickListener(activity, 3)
                        }
                        builder.create().also { dialog ->
                            activity.disclosureDialog = dialog
                            // The dismiss listener is given the dialog itself and code 1.
                            dialog.setOnDismissListener(MainActivityDismissListener(activity, dialog, 1))
                            dialog.show()
                        }
                    }
                }
            }
            17 -> NativeAppBridge.handleIntent(second as NativeAppBridge, first as Intent)
            18 -> NativeAppBridge.attach(second as MainActivity, first as NativeAppBridge)
            19 -> (second as OpeningActivity).also { activity ->
                val payload = first as String
                // UiTask kind 14 is posted before the work begins.
                activity.runOnUiThread(UiTask(14, activity))
                try {
                    // Runs on the calling thread; its outcome goes back to the UI thread as kind
                    // 20 on success or kind 21 on any Throwable.
                    val uri = RouteSupport.buildUri(payload, activity.credentialStore.currentCredentials())
                    activity.runOnUiThread(MultiTask(activity, 20, uri))
                } catch (error: Throwable) {
                    activity.runOnUiThread(MultiTask(activity, 21, error))
                }
            }
            20 -> (second as OpeningActivity).also { activity ->
                activity.resultUri = first as Uri
                activity.loadFinished = true
                // coerceIn leaves 42 unchanged, so progress is always 42 here.
                activity.progress = 42.coerceIn(0, 100)
                activity.onLoadFinished()
            }
            21 -> (second as OpeningActivity).also { activity ->
                activity.loadError = first as Throwable
                // Both the success and the failure paths set loadFinished before calling
                // onLoadFinished.
                activity.loadFinished = true
                activity.onLoadFinished()
            }
            22 -> (second as OperationalUploadJobService).also { upload ->
                val parameters = first as JobParameters
                // A throwing flush is treated as a result that asks for retry, so the job is
                // rescheduled rather than dropped.
                val result = runCatching {
                    OperationalUploader.flush(upload.applicationContext)
                }.getOrElse { OperationalFlushResult(true, true) }
                upload.jobFinished(parameters, result.retry)
            }
            23 -> (second as PairingActivity).also { activity ->
                activity.submitCode(first as String)
            }
            24 -> (second as RotaService).also { service ->
                val stop = first as Stop
                // The arrival entry is removed before announcing, whether or not speech happens.
                service.pendingArrivalTasks.remove(stop.id)
                val name = stop.name
                val settings = RouteSupport.loadSettings(service)
                // Speech is on when settings are missing or "voz" is absent, because both default
                // to true.
                if (settings?.optBoolean("voz", true) ?: true) {
                    try {
                        // QUEUE_ADD appends after any current utterance; a null engine skips
                        // speaking and errors from it are ignored.
                        service.textToSpeech?.speak("Chegou: " + name, TextToSpeech.QUEUE_ADD, null, null)
                    } catch (e: Exception) {
                    }
                }
            }
            25 -> (second as TrackingUploadJobService).also { upload ->
                val parameters = first as JobParameters
                val result = runCatching {
                    RotaNotifier.flush(upload.applicationContext)
                }.getOrElse { TrackingFlushResult(true, true) }
                upload.jobFinished(parameters, result.retry)
            }
            26 -> (second as ThreadSettings).also { task ->
                Process.setThreadPriority(task.priority)
                task.threadPolicy?.let(StrictMode::setThreadPolicy)
                (first as Runnable).run()
            }
            27 -> (second as Callable<*>).also { callable ->
                val box = first as CallbackHolder
                // Completes the held future with the callable's result
                try {
                    val result = callable.call()
                    val future = box.value as TaskFuture
                    // A null result becomes NULL_VALUE so that a future completed with null
                    // differs from one that is not yet completed.
                    val value = result ?: FutureSupport.NULL_VALUE
                    // Only the first value set wins; if the future already has one, this result is
                    // dropped and completion is not signalled again.
                    if (FutureSupport.ATOMIC.compareAndSetValue(future, null, value)) {
                        FutureSupport.complete(future)
                    }
                } catch (e: Exception) {
                    // Only Exceptions are routed to fail; Errors propagate out of run.
                    box.fail(e)
                }
            }
            28 -> (second as SerialTaskRunner).also { guard ->
                val block = first as Runnable
                try {
                    block.run()
                } finally {
                    // The next queued task starts even when the block throws.
                    guard.runNext()
                }
            }
            else -> (second as JobInfoSchedulerService).jobFinished(first as JobParameters, false)
        }
    }
}
