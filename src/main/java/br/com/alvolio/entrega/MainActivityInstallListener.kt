package br.com.alvolio.entrega

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

class MainActivityInstallListener(
    private val activity: MainActivity
) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        // Only a downloaded update prompts; the dialog is built on the UI thread.
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            activity.runOnUiThread(MainActivityTask(activity, 0))
        }
    }
}
