// Stand-in for core's LocaleListPlatformWrapper: wraps a platform LocaleList.
package app.locales

import android.os.LocaleList

class PlatformLocales(@JvmField val locales: LocaleList)
