/*
 * Callable wrapper that runs resetPairing on the pairing activity.
 */
package br.com.alvolio.entrega

class PairingResetAction(private val activity: PairingActivity) : () -> Unit {
    override fun invoke() {
        with(activity) { resetPairing() }
    }
}
