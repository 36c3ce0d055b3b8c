/*
 * Opens the terms page by calling the chooser activity's openSite with /termos.
 */
package br.com.alvolio.entrega

class ChooserTermsAction(private val activity: AppChooserActivity) : () -> Unit {
    override fun invoke() = with(activity) { openSite("/termos") }
}
