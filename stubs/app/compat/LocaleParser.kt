// Stand-in for AppCompat's Api24Impl.localeListForLanguageTags: parses comma-separated language tags.
package app.compat

import android.os.LocaleList

object LocaleParser {
    @JvmStatic
    fun parse(tags: String): LocaleList = LocaleList.forLanguageTags(tags)
}
