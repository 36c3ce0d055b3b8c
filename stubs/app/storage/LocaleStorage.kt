// Stand-in for AppCompat's AppLocalesStorageHelper.readLocales: the language tags AppCompat stored in
// its locales record file (attribute application_locales of <locales>), or "" when there is none.
package app.storage

import android.content.Context
import android.util.Xml
import org.xmlpull.v1.XmlPullParser

object LocaleStorage {
    const val FILE = "androidx.appcompat.app.AppCompatDelegate.application_locales_record_file"

    @JvmStatic
    fun read(context: Context): String = runCatching {
        context.openFileInput(FILE).use { input ->
            val parser = Xml.newPullParser().apply { setInput(input, "UTF-8") }
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "locales") {
                    return@use parser.getAttributeValue(null, "application_locales").orEmpty()
                }
            }
            ""
        }
    }.getOrDefault("")
}
