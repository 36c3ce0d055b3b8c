// Stand-in for the minified ActivityResultRegistry state ResultDispatchTask reads: a (request code to
// key), d (launched keys), e (key to callback), f (parsed results waiting for a callback), g (raw
// results waiting), and a(requestCode, resultCode, data), its dispatchResult for raw results.
package androidx.activity

import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResult
import app.result.CallbackEntry

class j_2 {
    @JvmField val a = HashMap<Int, String>()
    @JvmField val d = ArrayList<String>()
    @JvmField val e = HashMap<String, CallbackEntry>()
    @JvmField val f = HashMap<String, Any?>()
    @JvmField val g = Bundle()

    fun a(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val key = a[requestCode] ?: return false
        val entry = e[key]
        val callback = entry?.callback
        if (callback != null && d.remove(key)) {
            callback.onActivityResult(entry.contract.parseResult(resultCode, data))
        } else {
            f.remove(key)
            g.putParcelable(key, ActivityResult(resultCode, data))
        }
        return true
    }
}
