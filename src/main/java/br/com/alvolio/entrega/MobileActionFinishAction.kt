/*
 * Finishes the activity without setting resultReported or reporting any status.
 */
package br.com.alvolio.entrega

internal class MobileActionFinishAction(private val activity: MobileActionActivity) : () -> Unit {
    override fun invoke() = activity.finish()
}
