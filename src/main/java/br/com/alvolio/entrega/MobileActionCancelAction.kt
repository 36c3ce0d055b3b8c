/*
 * Flags the result as reported, sends a canceled status for the action id, then finishes the
 * activity.
 */
package br.com.alvolio.entrega

internal class MobileActionCancelAction(private val activity: MobileActionActivity) : () -> Unit {
    override fun invoke() {
        activity.resultReported = true
        AppExecutors.reportStatus(activity, activity.actionId, "canceled")
        activity.finish()
    }
}
