/*
 * Opens the policies page by calling the chooser activity's openSite with /politicas.
 */
package br.com.alvolio.entrega

class ChooserPoliciesAction(private val activity: AppChooserActivity) : () -> Unit {
    override fun invoke() = with(activity) { openSite("/politicas") }
}
