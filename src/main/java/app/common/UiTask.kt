package app.common

import br.com.alvolio.entrega.OpeningActivity

/**
 * A small job posted to the UI thread, picked by kind. Kind 14 puts the opening screen into its
 * loading state before the page address is worked out.
 */
class UiTask(private val kind: Int, private val target: Any) : Runnable {
    override fun run() {
        when (kind) {
            14 -> with(target as OpeningActivity) {
                loadError = null
                loadFinished = false
                progress = 12
            }
        }
    }
}
