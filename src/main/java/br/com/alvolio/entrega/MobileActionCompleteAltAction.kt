/*
 * Takes the same steps as the completed path: sets resultReported, reports completed with elapsed
 * seconds and value, then finishes.
 */
package br.com.alvolio.entrega

internal class MobileActionCompleteAltAction(
    private val activity: MobileActionActivity,
    private val value: String,
    private val elapsedSeconds: Int
) : () -> Unit {
    override fun invoke() {
        activity.resultReported = true
        AppExecutors.reportStatus(activity, activity.actionId, "completed", elapsedSeconds, value)
        activity.finish()
    }
}
