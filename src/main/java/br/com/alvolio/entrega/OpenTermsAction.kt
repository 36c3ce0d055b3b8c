/*
 * Opens the terms page through the pairing activity's openSite with /termos.
 */
package br.com.alvolio.entrega

class OpenTermsAction(private val activity: PairingActivity) : () -> Unit {
    override fun invoke() = activity.openSite("/termos")
}
