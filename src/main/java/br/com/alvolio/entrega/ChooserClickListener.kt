/*
 * Kind 0 opens WhatsApp on the activity, and any other kind invokes target as an
 * AppSelectionAction.
 */
package br.com.alvolio.entrega

import android.view.View

class ChooserClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 0) with(target as AppChooserActivity) { openWhatsApp() } else (target as AppSelectionAction).invoke()
    }
}
