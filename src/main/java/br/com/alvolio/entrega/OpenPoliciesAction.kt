/*
 * Opens the policies page through the pairing activity's openSite with /politicas.
 */
package br.com.alvolio.entrega

class OpenPoliciesAction(private val activity: PairingActivity) : () -> Unit {
    override fun invoke() = activity.openSite("/politicas")
}
