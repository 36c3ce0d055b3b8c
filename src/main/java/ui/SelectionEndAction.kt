package ui

import android.widget.Button
import app.tasks.DispatchTask
import br.com.alvolio.entrega.AppChooserActivity

/**
 * Ends the chooser's selection animation: hands the chosen button and segment on to DispatchTask
 * (kind 1 settles the button and opens the launcher).
 */
class SelectionEndAction(
    private val activity: AppChooserActivity,
    private val button: Button,
    private val app: String,
    private val kind: Int,
) : Runnable {
    override fun run() = DispatchTask(activity, button, app, kind).run()
}
