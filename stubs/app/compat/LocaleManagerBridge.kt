// Stand-in for AppCompat's Api33Impl: reads and sets the app locales on the platform LocaleManager.
package app.compat

import android.app.LocaleManager
import android.os.LocaleList

object LocaleManagerBridge {
    @JvmStatic
    fun getAppLocales(localeManager: Any): LocaleList = (localeManager as LocaleManager).applicationLocales

    @JvmStatic
    fun setAppLocales(localeManager: Any, locales: LocaleList) {
        (localeManager as LocaleManager).applicationLocales = locales
    }
}
