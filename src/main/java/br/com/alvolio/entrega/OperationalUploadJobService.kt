/*
 * Runs each scheduled job as a MultiTask on a single background thread. onStartJob returns true so
 * the job stays active after the call returns, and onStopJob's true asks the scheduler to
 * reschedule.
 */
package br.com.alvolio.entrega

import android.app.job.JobParameters
import android.app.job.JobService
import app.dispatch.MultiTask
import java.util.concurrent.Executors

class OperationalUploadJobService : JobService() {
    private val executor = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        executor.execute(MultiTask(this, 22, params))
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean = true

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }
}
