/*
 * Returns the intent's texto extra, or a fixed default when it is missing or blank.
 */
package br.com.alvolio.entrega

class MissaoTextProvider(val activity: MissaoAlarmeActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.intent.getStringExtra("texto")?.takeIf { it.isNotBlank() }
            ?: "A central enviou uma mensagem"
    }
}
