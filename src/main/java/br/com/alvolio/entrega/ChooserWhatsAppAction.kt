/*
 * Callable wrapper that asks the chooser activity to open WhatsApp.
 */
package br.com.alvolio.entrega

class ChooserWhatsAppAction(private val activity: AppChooserActivity) : () -> Unit {
    override fun invoke() {
        with(activity) { openWhatsApp() }
    }
}
