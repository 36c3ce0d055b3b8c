// Stand-in for Firebase's EnhancedIntentService: handleIntent handles one intent (DispatchTask's
// intent branch).
package app.messaging

import android.content.Intent

abstract class IntentProcessor {
    abstract fun handleIntent(intent: Intent)
}
