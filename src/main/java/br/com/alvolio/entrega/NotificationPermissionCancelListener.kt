/*
 * When the prompt is cancelled, reports the dismissal to the activity and then finishes it.
 */
package br.com.alvolio.entrega

import android.content.DialogInterface

class NotificationPermissionCancelListener(
    private val activity: NotificationPermissionActivity
) : DialogInterface.OnCancelListener {
    override fun onCancel(dialog: DialogInterface?) {
        val activity = this.activity
        activity.onPromptDismissed()
        activity.finish()
    }
}
