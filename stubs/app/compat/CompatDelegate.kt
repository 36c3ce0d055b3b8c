// Stand-in for AppCompatDelegate's static locale state: the live delegates (weakly held), the locales
// the app asked for, and whether stored locales were handed to the system yet.
package app.compat

import app.locales.LocaleSet
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArraySet

abstract class CompatDelegate {
    companion object {
        @JvmField val activeDelegates = CopyOnWriteArraySet<WeakReference<CompatDelegate>>()
        @JvmField var requestedLocales: LocaleSet? = null
        @JvmField @Volatile var localesSynced = false
    }
}
