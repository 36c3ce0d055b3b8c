/*
 * Acts on a WebView script result by mode: 0 fades the closing screen in, 1 runs the main screen's
 * double-back exit, and other modes cancel the recharge checkout unless the result is "true".
 */
package br.com.alvolio.entrega

import android.app.Activity
import android.webkit.ValueCallback
import android.widget.Toast
import android.view.autofill.AutofillManager

class ScriptResultCallback(val host: androidx.activity.ComponentActivity, val mode: Int) : ValueCallback<Any?> {
    override fun onReceiveValue(value: Any?) {
        val result = value as String?
        when (mode) {
            0 -> (host as ClosingActivity).root.animate().alpha(1f).setDuration(180).start()
            1 -> {
                val activity = host as MainActivity
                if (!activity.exiting && !activity.isFinishing && !activity.isDestroyed) {
                    // A "true" result clears the timestamp, so the next back press starts a fresh
                    // double-tap window.
                    if (result == "true") {
                        activity.lastBackPressMs = 0L
                    } else if (!activity.exiting && !activity.isFinishing && !activity.isDestroyed) {
                        val now = System.currentTimeMillis()
                        // A second press within 2 s exits: presses at 10,000 and 11,500 ms exit,
                        // but presses at 10,000 and 12,500 ms only show the toast again.
                        if (now - activity.lastBackPressMs <= 2_000L) {
                            activity.exiting = true
                            activity.webView.evaluateJavascript("window.HBXSaida&&window.HBXSaida()", null)
                            // exiting is set first, so later presses are ignored until this
                            // delayed task runs.
                            activity.webView.postDelayed(MainActivityTask(activity, 3), 2_700L)
                        } else {
                            activity.lastBackPressMs = now
                            Toast.makeText(activity, "Toque em voltar de novo para fechar o app", Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            }
            else -> {
                val activity = host as RechargeCheckoutActivity
                if (result != "true" && !activity.isFinishing && !activity.isDestroyed) {
                    // Autofill is cancelled only when none is pending.
                    if (!activity.autofillPending) {
                        activity.getSystemService(AutofillManager::class.java)?.cancel()
                    }
                    activity.setResult(Activity.RESULT_CANCELED)
                    activity.finish()
                }
            }
        }
    }
}
