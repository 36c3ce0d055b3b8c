// Stand-in for AppCompatDelegateImpl: a delegate bound to a context, listed among the active
// delegates while it lives.
package app.compat

import android.content.Context
import java.lang.ref.WeakReference

class CompatDelegateImpl(@JvmField val context: Context?) : CompatDelegate() {
    init {
        activeDelegates.add(WeakReference(this))
    }
}
