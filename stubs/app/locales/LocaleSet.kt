// Stand-in for LocaleListCompat: a locale list held through its platform wrapper; EMPTY holds none.
package app.locales

import android.os.LocaleList

class LocaleSet(@JvmField val wrapper: PlatformLocales) {
    companion object {
        @JvmField val EMPTY = LocaleSet(PlatformLocales(LocaleList.getEmptyLocaleList()))
    }
}
