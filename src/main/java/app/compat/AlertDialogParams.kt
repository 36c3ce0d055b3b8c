package app.compat

import android.content.DialogInterface

/**
 * Texts and button listeners that AlertDialogBuilder puts on the dialog it creates.
 */
class AlertDialogParams {
    var title: CharSequence? = null
    var message: CharSequence? = null
    var positiveText: CharSequence? = null
    var positiveListener: DialogInterface.OnClickListener? = null
    var negativeText: CharSequence? = null
    var negativeListener: DialogInterface.OnClickListener? = null
}
