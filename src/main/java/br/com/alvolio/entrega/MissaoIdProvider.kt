/*
 * Returns the intent's missaoId extra, or an empty string when absent.
 */
package br.com.alvolio.entrega

class MissaoIdProvider(val activity: MissaoAlarmeActivity) : Function0<Any?> {
    override fun invoke(): Any? {
        return activity.intent.getStringExtra("missaoId").orEmpty()
    }
}
