// Stand-in for emoji2's DefaultEmojiCompatConfig.create: finds a system content provider that serves
// the emoji font and returns a config whose loader fetches it, or null when the device has none.
package app.utils

import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import androidx.core.provider.FontRequest
import app.tasks.FontMetadataLoader

object DefaultEmojiCompatConfig {
    class FontConfig(@JvmField val loader: FontMetadataLoader)

    @JvmStatic
    fun createFontConfig(context: Context): FontConfig? {
        val provider = context.packageManager
            .queryIntentContentProviders(Intent("androidx.content.action.LOAD_EMOJI_FONT"), 0)
            .mapNotNull { it.providerInfo }
            .firstOrNull { (it.applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM) != 0 } ?: return null
        val request = FontRequest(provider.authority, provider.packageName, "emojicompat-emoji-font", emptyList())
        return FontConfig(FontMetadataLoader(context, request))
    }
}
