/*
 * Returns the intent's paradaId extra, or an empty string when absent.
 */
package br.com.alvolio.entrega

class StopIdProvider(val activity: ChegadaActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.intent.getStringExtra("paradaId").orEmpty()
    }
}
