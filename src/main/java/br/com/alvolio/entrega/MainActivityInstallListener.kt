package br.com.alvolio.entrega

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener

class MainActivityInstallListener(
    private val activity: MainActivity
) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        // Only install status 11 prompts; the dialog is built on the UI thread.
        if (state.installStatus() == 11) {
            activity.runOnUiThread(MainActivityTask(activity, 0))
        }
    }
}
