/*
 * Runs one startup or background step chosen by kind on the given context. Kind 0 creates a
 * one-thread executor and runs kind 1 on it to write the profile. Kinds 2 to 8 flush, refresh or
 * reschedule the uploaders and clear their running flags when done. Any other kind hands the app's
 * stored locales to the system locale manager on API 33 and later, then marks locales as synced.
 */
package app.dispatch

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import storage.CredentialStore
import app.compat.CompatDelegate
import app.compat.CompatDelegateImpl
import app.compat.LocaleManagerBridge
import app.compat.LocaleParser
import app.locales.LocaleSet
import app.locales.PlatformLocales
import app.storage.LocaleStorage
import br.com.alvolio.entrega.AppExecutors
import br.com.alvolio.entrega.OperationalUploader
import br.com.alvolio.entrega.RotaNotifier
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

class StartupTask(val context: Context, val kind: Int) : Runnable {
    override fun run() = with(context) {
        when (kind) {
            0 -> {
                // No core threads and a zero keep-alive, so the single worker ends as soon as its
                // queue is empty; the queue is unbounded.
                val executor = ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue<Runnable>())
                executor.execute(StartupTask(context, 1))
            }
            1 -> {
                androidx.profileinstaller.ProfileInstaller.writeProfile(context)
            }
            2 -> {
                // Kinds 2 and 4 both flush; kinds 3 and 5 refresh with false, and kind 6 is the
                // only one passing true.
                AppExecutors.flush(context)
            }
            3 -> {
                AppExecutors.refresh(context, false)
            }
            4 -> {
                AppExecutors.flush(context)
            }
            5 -> {
                AppExecutors.refresh(context, false)
            }
            6 -> {
                AppExecutors.refresh(context, true)
            }
            7 -> {
                // This branch only clears the running flag, in finally, so a later flush can start
                // even if this one throws.
                val alreadyFlushing = OperationalUploader.running
                try {
                    val result = OperationalUploader.flush(context)
                    // A retry is scheduled only when work remains and the flush asked for one.
                    if (result.pending && result.retry) {
                        OperationalUploader.scheduleRetry(context)
                    } else {
                        OperationalUploader.scheduleIfNeeded(context)
                    }
                } finally {
                    alreadyFlushing.set(false)
                    OperationalUploader.scheduleIfNeeded(context)
                }
            }
            8 -> {
                val alreadyFlushing = RotaNotifier.running
                try {
                    val result = RotaNotifier.flush(context)
                    if (result.pending && result.retry) {
                        RotaNotifier.scheduleRetry(context)
                    } else {
                        RotaNotifier.cancelSchedule(context)
                    }
                } finally {
                    alreadyFlushing.set(false)
                    // This final choice overrides the one made above: a missing or blank stored
                    // token cancels the schedule, any other token schedules it.
                    if (CredentialStore(context).storedToken().isNullOrBlank()) RotaNotifier.cancelSchedule(context) else RotaNotifier.schedule(context)
                }
            }
            else -> {
                // Hands the app's stored locales to the system locale manager once
                val sdk = Build.VERSION.SDK_INT
                // Locale hand-off only happens on API 33 and later.
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    val componentName = ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService")
                    // A component already enabled means the hand-off was done before,
                    // so this step is skipped.
                    if (context.packageManager.getComponentEnabledSetting(componentName) != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        val locales: LocaleSet = if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                            var found: LocaleSet? = null
                            // Takes the first delegate that is still alive and has a context, asks
                            // its locale service for app locales, and stops there even if that
                            // service is null.
                            val iterator = CompatDelegate.activeDelegates.iterator()
                            while (iterator.hasNext()) {
                                val delegate = iterator.next().get() ?: continue
                                val delegateContext = (delegate as CompatDelegateImpl).context ?: continue
                                val systemService = delegateContext.getSystemService(Context.LOCALE_SERVICE)
                                if (systemService != null) {
                                    found = LocaleSet(PlatformLocales(LocaleManagerBridge.getAppLocales(systemService)))
                                }
                                break
                            }
                            found ?: LocaleSet.EMPTY
                        } else {
                            CompatDelegate.requestedLocales ?: LocaleSet.EMPTY
                        }
                        // Stored locales are pushed only when the system reports none, so a locale
                        // already set on the system side is kept.
                        if (locales.wrapper.locales.isEmpty()) {
                            val stored = LocaleStorage.read(context)
                            val systemService = context.getSystemService(Context.LOCALE_SERVICE)
                            if (systemService != null) {
                                LocaleManagerBridge.setAppLocales(systemService, LocaleParser.parse(stored))
                            }
                        }
                        // DONT_KILL_APP keeps the process running while the component state
                        // changes.
                        context.packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)
                    }
                }
                // Set on every SDK level, including those below 33 where nothing is handed over.
                CompatDelegate.localesSynced = true
            }
        }
        Unit
    }
}
