/*
 * Forwards each received Route to the activity's handleRouteUi on the UI thread.
 */
package br.com.alvolio.entrega

internal class MainRouteHandler(
    private val activity: MainActivity
) : (Route) -> Unit {
    override fun invoke(route: Route) = activity.runOnUiThread {
        activity.handleRouteUi(route)
    }
}
