/*
 * Runs the app-choice animation once. The first call records the app and disables every button.
 * The other buttons then fade out sideways, and the chosen one grows slightly before
 * SelectionEndAction takes over.
 */
package br.com.alvolio.entrega

import android.view.animation.AccelerateInterpolator

import ui.SelectionEndAction

class AppSelectionAction(private val activity: AppChooserActivity, private val app: String) : () -> Unit {
    override fun invoke() {
        // Only the first tap counts, and later taps do nothing while selectedApp is set.
        if (activity.selectedApp == null) {
            activity.selectedApp = app
            val buttons = activity.appButtons
            for ((_, button) in buttons) {
                button.isClickable = false
            }
            // Os outros botões saem para os lados, alternando a direção.
            buttons.forEachIndexed { index, (name, button) ->
                if (name != app) {
                    button.animate().cancel()
                    // Even indexes slide 22 dp left and odd ones 22 dp right as they fade.
                    button.animate().alpha(0.0f)
                        .translationX(if (index % 2 == 0) -activity.dp(22).toFloat() else activity.dp(22).toFloat())
                        .setDuration(260L).setInterpolator(AccelerateInterpolator(1.2f)).start()
                }
            }
            // first throws if app has no entry in appButtons.
            val chosen = buttons.first { it.first == app }.second
            chosen.animate().cancel()
            chosen.animate().scaleX(1.04f).scaleY(1.04f).setDuration(160L)
                .withEndAction(SelectionEndAction(activity, chosen, app, 1)).start()
        }
    }
}
