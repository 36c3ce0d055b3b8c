/*
 * Submits the pairing code on the keyboard's Done action and consumes that event; other actions
 * return false and are left to default handling.
 */
package br.com.alvolio.entrega

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.widget.TextView

class PairingSubmitListener(private val activity: PairingActivity) :
  TextView.OnEditorActionListener {

  override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
    if (actionId != EditorInfo.IME_ACTION_DONE) return false
    activity.submitCode()
    return true
  }
}
