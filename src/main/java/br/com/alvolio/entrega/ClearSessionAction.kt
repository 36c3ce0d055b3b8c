package br.com.alvolio.entrega

import android.content.Intent
import storage.CredentialStore

/**
 * Sai da conta a pedido da página: apaga o vínculo guardado e abre o encerramento, que segue para
 * o pareamento.
 */
class ClearSessionAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        CredentialStore(activity).clear()
        activity.exiting = true
        activity.startActivity(Intent(activity, ClosingActivity::class.java).putExtra("next_pairing", true))
        activity.overridePendingTransition(0, 0)
    }
}
