/*
 * Sends the alarm screen's answer: mode 0 sends "responder", and every other mode sends "entendi".
 */
package br.com.alvolio.entrega

class MissaoAlarmeClickListener(val activity: MissaoAlarmeActivity, val mode: Int) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        when (mode) {
            0 -> activity.respond("responder")
            else -> activity.respond("entendi")
        }
    }
}
