// Stand-in for ActivityResultRegistry.CallbackAndContract: a registered key's callback and contract.
package app.result

import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.contract.ActivityResultContract

class CallbackEntry(
    @JvmField val callback: ActivityResultCallback<Any?>?,
    @JvmField val contract: ActivityResultContract<*, *>,
)
