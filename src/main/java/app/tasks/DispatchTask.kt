/*
 * Runs one of several deferred actions, picked by functionCode, on three untyped arguments that
 * each action casts to the types it needs. Callers build an instance with the arguments in the
 * order a code expects, either directly or through the two secondary constructors, and then hand
 * it to whatever runs Runnables. Codes 1, 2, 3 and 5 skip their work when the activity is
 * finishing or destroyed. Codes 0, 4 and 6 report failures through their own callback or reply.
 * Any code outside 0 to 6 handles an intent and then completes a task.
 */
package app.tasks

import android.content.Intent
import android.util.Log
import android.widget.Button
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.internal.WebViewFeatureInternal
import com.google.android.datatransport.TransportScheduleCallback
import com.google.android.datatransport.runtime.EventInternal
import com.google.android.datatransport.runtime.TransportContext
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.EnhancedIntentService
import app.emoji.EmojiFontLoader
import app.loading.MetadataRepoLoaderCallback
import app.pairing.PairingResultCallback
import app.scheduler.EventScheduler
import app.scheduler.SchedulerTask
import app.utils.DefaultEmojiCompatConfig
import br.com.alvolio.entrega.AppChooserActivity
import br.com.alvolio.entrega.OfflineLauncherActivity
import br.com.alvolio.entrega.PairingActivity
import br.com.alvolio.entrega.RechargeCheckoutActivity
import org.json.JSONObject
import java.util.concurrent.ThreadPoolExecutor

/**
 * The three arguments are only cast inside run, so passing a value of the wrong type for the
 * chosen code fails with ClassCastException when run executes, not at construction.
 */
class DispatchTask(
    @JvmField val firstArg: Any?,
    @JvmField val secondArg: Any?,
    @JvmField val thirdArg: Any?,
    @JvmField val functionCode: Int
) : Runnable {

    /**
     * Builds the code 3 task that passes a pairing error, which may be null, to the callback.
     */
    constructor(activity: PairingActivity, callback: PairingResultCallback, error: Throwable?) :
        this(activity, callback, error, 3)

    /**
     * Maps to code 6, with scheduler, destination and event filling the three slots; the callback
     * is told the outcome.
     */
    constructor(
        scheduler: EventScheduler,
        destination: TransportContext,
        callback: TransportScheduleCallback,
        event: EventInternal
    ) : this(scheduler, destination, event, 6) {
        // A secondary constructor body runs after the property initializer below has set
        // scheduleCallback to null, so this assignment is the value that stays.
        scheduleCallback = callback
    }

    /**
     * Only read by code 6. When the primary constructor is used it stays null, and the safe calls
     * skip every notification.
     */
    @JvmField var scheduleCallback: TransportScheduleCallback? = null

    // functionCode selects which deferred action runs with the three stored arguments
    override fun run() {
        when (functionCode) {
            // The executor is set on the config's metadata loader under that loader's lock before
            // load is called, so loading works with the given pool. A missing font config becomes
            // an exception that takes the catch path.
            0 -> {
                val loader = firstArg as EmojiFontLoader
                val callback = secondArg as MetadataRepoLoaderCallback
                val executor = thirdArg as ThreadPoolExecutor
                try {
                    val config = DefaultEmojiCompatConfig.createFontConfig(loader.context)
                        ?: throw RuntimeException("EmojiCompat font provider not available on this device.")

                    val metadataLoader = config.loader
                    synchronized(metadataLoader.lock) {
                        metadataLoader.executor = executor
                    }
                    config.loader.load(ForwardingLoadCallback(callback, executor))
                } catch (t: Throwable) {
                    // Any failure, including a null config, is reported once, and the executor is
                    // shut down so it accepts no further tasks.
                    callback.onLoadFailed(t)
                    executor.shutdown()
                }
            }
            1 -> {
                val activity = firstArg as AppChooserActivity
                val chosenButton = secondArg as Button
                val app = thirdArg as String
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // Returns the pressed button to normal scale over 140 ms before leaving the
                    // screen.
                    chosenButton.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(140)
                        .start()
                    // Opens OfflineLauncherActivity as a launcher entry in a new task, passing the
                    // chosen app under the "hbxApp" extra.
                    val nextIntent = Intent(activity, OfflineLauncherActivity::class.java)
                        .setAction(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("hbxApp", app)
                    activity.startActivity(nextIntent)
                    // Calling overridePendingTransition(0, 0) after both startActivity and finish
                    // turns off the window animation for each of the two transitions.
                    activity.overridePendingTransition(0, 0)
                    activity.finish()
                    activity.overridePendingTransition(0, 0)
                }
            }
            2 -> {
                val activity = firstArg as PairingActivity
                val callback = secondArg as PairingResultCallback
                val result = thirdArg as JSONObject
                // The result goes to the callback only while the activity is alive; otherwise it
                // is dropped without notice.
                if (!activity.isFinishing && !activity.isDestroyed) {
                    callback.invoke(result)
                }
            }
            3 -> {
                // Same guard as code 2, but the callback receives the error, possibly null,
                // instead of a result.
                val activity = firstArg as PairingActivity
                val callback = secondArg as PairingResultCallback
                val error = thirdArg as Throwable?
                if (!activity.isFinishing && !activity.isDestroyed) {
                    callback.invoke(error)
                }
            }
            4 -> {
                val activity = firstArg as RechargeCheckoutActivity
                val id = secondArg as String
                val replyProxy = thirdArg as JavaScriptReplyProxy
                try {
                    val api = activity.api
                    // The wallet is fetched first. A failed response is answered with
                    // replyFailure, and the payment config is then never requested.
                    val wallet = api.request("GET", "/credits/me", null)
                    if (!wallet.isSuccessful) {
                        activity.replyFailure(replyProxy, id, wallet, null)
                    } else {
                        val api2 = activity.api
                        val paymentConfig = api2.request("GET", "/financeiro/payments-config", null)
                        if (!paymentConfig.isSuccessful) {
                            activity.replyFailure(replyProxy, id, paymentConfig, null)
                        } else {
                            // Only when both requests succeed is one object built, holding packKey
                            // and both parsed bodies, and sent through replySuccess.
                            val result = JSONObject()
                                .put("packKey", activity.packKey)
                                .put("wallet", RechargeCheckoutActivity.parseJson(wallet.body))
                                .put("paymentConfig", RechargeCheckoutActivity.parseJson(paymentConfig.body))
                            activity.replySuccess(replyProxy, id, result)
                        }
                    }
                } catch (t: Throwable) {
                    // Any exception thrown by either request, by parsing or by a reply goes to
                    // replyError with the same id.
                    activity.replyError(replyProxy, id, t)
                }
            }
            5 -> {
                val activity = firstArg as RechargeCheckoutActivity
                val replyProxy = secondArg as JavaScriptReplyProxy
                val result = thirdArg as JSONObject?
                if (!activity.isFinishing && !activity.isDestroyed) {
                    try {
                        // A null result makes result!! throw, and the catch below logs that like
                        // any other failure.
                        val js = result!!.toString()
                        // Posting needs the WebView web message listener feature. Without it, the
                        // thrown exception is only logged and no reply is sent.
                        if (!WebViewFeatureInternal.WEB_MESSAGE_LISTENER.isSupported()) {
                            throw UnsupportedOperationException(
                                "This method is not supported by the current version of the framework and the current WebView APK"
                            )
                        }
                        replyProxy.postMessage(js)
                    } catch (t: Throwable) {
                        Log.w("RechargeCheckout", t)
                    }
                }
            }
            6 -> {
                val destination = secondArg as TransportContext
                val backendName = destination.backendName
                val event = thirdArg as EventInternal
                val scheduler = firstArg as EventScheduler
                val logger = EventScheduler.LOGGER
                try {
                    val backend = scheduler.backendRegistry.get(backendName)
                    // An unregistered backend logs a warning and the event is dropped; the callback
                    // gets the error.
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        scheduleCallback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // The backend decorates the event before it is stored, and storing runs
                        // inside the guard's critical section as a code 0 SchedulerTask.
                        val decorated = backend.decorate(event)
                        scheduler.guard.runCriticalSection(
                            SchedulerTask(scheduler, destination, decorated, 0)
                        )
                        // The callback receives null only after the critical section returns
                        // without throwing.
                        scheduleCallback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    // Any failure is logged and handed to the callback, and the event is not retried.
                    logger.warning("Error scheduling event " + e.message)
                    scheduleCallback?.onSchedule(e)
                }
            }
            else -> {
                // Any functionCode other than 0 to 6, such as 7, lands here and reads the
                // arguments as service, intent and completion source.
                val intent = secondArg as Intent
                val resultSink = thirdArg as TaskCompletionSource<Any?>
                val processor = firstArg as EnhancedIntentService
                try {
                    processor.handleIntent(intent)
                } finally {
                    // Completing in finally resolves the task with null even if handleIntent
                    // throws, so anything waiting on it is not left pending. The exception still
                    // propagates out of run.
                    resultSink.setResult(null)
                }
            }
        }
    }
}
