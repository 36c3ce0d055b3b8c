/*
 * Flags the result as reported, sends a completed status with elapsed seconds and value, then
 * finishes the activity.
 */
package br.com.alvolio.entrega

internal class MobileActionCompleteAction(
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
