/*
 * Bundles the Runnable steps for MainActivity, each picked by an action code fixed at
 * construction. Codes 0 to 3 first check that the activity is neither finishing nor destroyed, and
 * do nothing otherwise. Code 0 shows a restart prompt for a downloaded update. Code 1 starts the
 * web view's entrance and chains code 2 when the animation ends. Code 3 opens ClosingActivity, and
 * code 4 forwards connectivity changes to the page as a DOM event.
 */
package br.com.alvolio.entrega

import android.content.Intent
import android.graphics.Color
import android.view.animation.DecelerateInterpolator
import connectivity.ConnectivityChecker
import app.dialog.AlertDialogBuilder

class MainActivityTask(
    private val activity: MainActivity,
    private val action: Int // 0: update-ready dialog, 1: web view entrance, 2: background color, 3: closing screen, 4: connectivity event, else: clears the pending task
) : Runnable {
    override fun run() {
        val activity = this.activity
        when (action) {
            0 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val existing = activity.updateDialog
                    // A dialog is built only when none is showing, so repeated DOWNLOADED
                    // callbacks do not stack prompts; a stored but dismissed dialog is replaced.
                    if (existing == null || !existing.isShowing) {
                        val builder = AlertDialogBuilder(activity)
                        val params = builder.params
                        params.title = "Atualização pronta"
                        params.message = "A nova versão já foi baixada pela Google Play. Reinicie o Rotas Norte para concluir."
                        val click = MainActivityClickListener(activity, 0)
                        params.positiveText = "Reiniciar e instalar"
                        params.positiveListener = click
                        params.negativeText = "Depois"
                        params.negativeListener = null
                        val dialog = builder.create()
                        val dismiss = MainActivityDismissListener(activity, dialog, 0)
                        dialog.setOnDismissListener(dismiss)
                        dialog.show()
                        // Stored after show() so the check above sees it on the next run.
                        activity.updateDialog = dialog
                    }
                }
            }
            1 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    // The && guard calls the page hook only if the page defines it, so a missing
                    // function raises no script error.
                    activity.webView.evaluateJavascript("window.HBXCenaComeca&&window.HBXCenaComeca()", null)
                    activity.webView.animate()
                        .alpha(1f)
                        .translationX(0f)
                        .setInterpolator(DecelerateInterpolator(1.7f))
                        .setDuration(920)
                        .withEndAction(MainActivityTask(activity, 2))
                        .start()
                }
            }
            2 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val w = activity.root
                    // The root and, if present, the background view get the same fixed color once
                    // the entrance animation has finished.
                    w.setBackgroundColor(Color.parseColor("#0B1020"))
                    val sl = activity.backgroundView
                    if (sl != null) {
                        sl.setBackgroundColor(Color.parseColor("#0B1020"))
                    }
                }
            }
            3 -> {
                if (!activity.isFinishing && !activity.isDestroyed) {
                    val intent = Intent(activity, ClosingActivity::class.java)
                    intent.putExtra("next_pairing", false)
                    activity.startActivity(intent)
                    // Zero resource ids turn off the transition animation for this switch.
                    activity.overridePendingTransition(0, 0)
                }
            }
            4 -> {
                // webView is lateinit and may not be set up yet
                val webViewReady = try {
                    activity.webView
                    true
                } catch (_: UninitializedPropertyAccessException) {
                    false
                }
                if (webViewReady && !activity.isFinishing && !activity.isDestroyed) {
                    val net = ConnectivityChecker.check(activity)
                    // An event is sent only when the online state differs from the last one seen,
                    // so a change in wifi alone sends nothing. lastOnline is updated first, so the
                    // next run compares against this value.
                    if (activity.lastOnline != net.online) {
                        activity.lastOnline = net.online
                        activity.webView.evaluateJavascript(
                            "document.dispatchEvent(new CustomEvent('hbx:conexao',{detail:{online:${net.online},wifi:${net.wifi}}}));",
                            null
                        )
                    }
                }
            }
            else -> {
                activity.pendingTask = null
            }
        }
    }
}
