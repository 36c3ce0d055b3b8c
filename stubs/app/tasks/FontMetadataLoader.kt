// Stand-in for FontRequestEmojiCompatConfig's metadata loader: on its executor, fetches the font
// from the provider and reports the result to the callback.
package app.tasks

import android.content.Context
import androidx.core.provider.FontRequest
import androidx.core.provider.FontsContractCompat
import app.loading.MetadataRepoLoaderCallback
import java.util.concurrent.Executor

class FontMetadataLoader(private val context: Context, private val request: FontRequest) {
    @JvmField val lock = Any()
    @JvmField var executor: Executor? = null

    fun load(callback: MetadataRepoLoaderCallback) {
        // Without an executor this loads on the calling thread; the library starts its own
        // background thread instead.
        val target = synchronized(lock) { executor } ?: Executor(Runnable::run)
        target.execute {
            try {
                val result = FontsContractCompat.fetchFonts(context, null, request)
                if (result.statusCode != FontsContractCompat.FontFamilyResult.STATUS_OK) {
                    throw RuntimeException("fetchFonts failed (" + result.statusCode + ")")
                }
                callback.onLoaded(result.fonts)
            } catch (t: Throwable) {
                callback.onLoadFailed(t)
            }
        }
    }
}
