/*
 * Clears the activity's reference to a dialog once that dialog is dismissed, with the action code
 * choosing the update slot or the permission slot. The identity check leaves the slot alone if it
 * already holds a newer dialog.
 */
package br.com.alvolio.entrega

import android.content.DialogInterface
import android.app.AlertDialog

class MainActivityDismissListener(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val action: Int // 0: update dialog, otherwise the permission dialog
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface?) {
        val activity = this.activity
        when (action) {
            0 -> {
                if (activity.updateDialog === dialog) {
                    activity.updateDialog = null
                }
            }
            else -> {
                if (activity.permissionDialog === dialog) {
                    activity.permissionDialog = null
                }
            }
        }
    }
}
