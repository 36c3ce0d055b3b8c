package app.dialog

import android.app.AlertDialog
import android.content.Context
import app.compat.AlertDialogParams

/**
 * Collects the dialog's texts in [params] and builds a plain android.app.AlertDialog from them;
 * a button without text is left out.
 */
class AlertDialogBuilder(private val context: Context) {
    val params = AlertDialogParams()

    fun create(): AlertDialog = AlertDialog.Builder(context)
        .setTitle(params.title)
        .setMessage(params.message)
        .setPositiveButton(params.positiveText, params.positiveListener)
        .setNegativeButton(params.negativeText, params.negativeListener)
        .create()
}
