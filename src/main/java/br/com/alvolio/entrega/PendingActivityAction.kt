package br.com.alvolio.entrega

import android.content.Intent

/**
 * Abre a tela que a página pediu; MultiTask 15 a abre mesmo quando a tela principal já saiu.
 */
class PendingActivityAction(private val activity: MainActivity, private val intent: Intent) : () -> Unit {
    override fun invoke() = activity.startActivity(intent)
}
