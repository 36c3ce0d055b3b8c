/*
 * Reapplies the activity's operational theme on the UI thread when invoked.
 */
package br.com.alvolio.entrega

internal class MainUiTask(
    private val activity: MainActivity
) : () -> Unit {
    override fun invoke() = activity.runOnUiThread {
        activity.aplicarTemaOperacional()
    }
}
