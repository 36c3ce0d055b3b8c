/*
 * Returns the titulo extra, or a default title when it is missing or blank.
 */
package br.com.alvolio.entrega

class MissaoTitleProvider(val activity: MissaoAlarmeActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.intent.getStringExtra("titulo")?.takeIf { it.isNotBlank() }
            ?: "Recado da central"
    }
}
