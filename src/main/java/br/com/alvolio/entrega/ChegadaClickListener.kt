/*
 * Routes taps on the arrival screen by mode: 0 and 1 both confirm the arrival, and any other value
 * dismisses it.
 */
package br.com.alvolio.entrega

class ChegadaClickListener(val activity: ChegadaActivity, val mode: Int) : android.view.View.OnClickListener {
    override fun onClick(v: android.view.View) {
        when (mode) {
            0 -> activity.confirmArrival()
            1 -> activity.confirmArrival()
            else -> {
                val service = RotaService.active
                if (service != null) {
                    // Removing this stop's queued arrival task and unposting it from the service
                    // handler keeps it from firing after dismissal; with no active service this
                    // step is skipped.
                    val runnable = service.pendingArrivalTasks.remove(activity.paradaId)
                    if (runnable != null) {
                        service.handler.removeCallbacks(runnable)
                    }
                }
                activity.dismissAlarm()
                activity.finish()
            }
        }
    }
}
