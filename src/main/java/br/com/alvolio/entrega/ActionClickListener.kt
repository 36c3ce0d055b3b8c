/*
 * Wraps a no-argument function as a click listener that ignores the clicked view.
 */
package br.com.alvolio.entrega

import android.view.View

class ActionClickListener(private val target: () -> Unit, val kind: Int) : View.OnClickListener {
    override fun onClick(view: View) {
        target()
    }
}
