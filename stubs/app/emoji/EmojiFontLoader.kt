// Stand-in for EmojiCompatInitializer's BackgroundDefaultLoader: the context the emoji font is
// loaded for (DispatchTask kind 0 does the load).
package app.emoji

import android.content.Context

class EmojiFontLoader(context: Context) {
    @JvmField val context: Context = context.applicationContext ?: context
}
