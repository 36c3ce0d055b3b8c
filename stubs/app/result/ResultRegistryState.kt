// Stand-in for the minified ActivityResultRegistry state ResultDispatchTask reads: keyByRequestCode,
// launchedKeys, callbacks (key to callback), parsedResults (parsed results waiting for a callback),
// pendingResults (raw results waiting), and dispatchResult(requestCode, resultCode, data) for raw
// results.
package app.result

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult

class ResultRegistryState {
    @JvmField val keyByRequestCode = HashMap<Int, String>()
    @JvmField val launchedKeys = ArrayList<String>()
    @JvmField val callbacks = HashMap<String, CallbackEntry>()
    @JvmField val parsedResults = HashMap<String, Any?>()
    @JvmField val pendingResults = Bundle()

    fun dispatchResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = keyByRequestCode[requestCode] ?: return false
        val entry = callbacks[key]
        val callback = entry?.callback
        if (callback != null && launchedKeys.remove(key)) {
            callback.onActivityResult(entry.contract.parseResult(resultCode, data))
        } else {
            parsedResults.remove(key)
            pendingResults.putParcelable(key, ActivityResult(resultCode, data))
        }
        return true
    }
}
