/*
 * Routes a click on the pairing screen by action code: 0 submits the code, 1 marks the screen busy
 * and then signs in, and any other value proceeds.
 */
package br.com.alvolio.entrega

import android.view.View
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class PairingClickListener(
  private val activity: PairingActivity,
  private val action: Int,
) : View.OnClickListener {

  override fun onClick(v: View?) {
    when (action) {
      0 -> activity.submitCode()
      1 -> {
        activity.setBusy(true)
        activity.lifecycleScope.launch { activity.signIn() }
      }
      else -> activity.proceed()
    }
  }
}
