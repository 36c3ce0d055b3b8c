// Stand-in for the minified observer ComponentActivity adds so that, once the activity is created,
// its OnBackPressedDispatcher takes back events from the platform's OnBackInvokedDispatcher (API 33+).
package app.compat

import android.os.Build
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class BackInvokedObserver(private val dispatcher: OnBackPressedDispatcher, private val activity: ComponentActivity) :
    LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_CREATE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            dispatcher.setOnBackInvokedDispatcher(activity.onBackInvokedDispatcher)
        }
    }
}
