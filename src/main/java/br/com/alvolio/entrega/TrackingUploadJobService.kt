/*
 * Hands each scheduled job to MultiTask on a single background thread and reports the job as still
 * running. Stopping asks the system to reschedule, and destroying the service interrupts running
 * work and drops queued work.
 */
package br.com.alvolio.entrega

import android.app.job.JobParameters
import android.app.job.JobService
import app.dispatch.MultiTask
import java.util.concurrent.Executors

class TrackingUploadJobService : JobService() {

  companion object {
    const val JOB_ID = 0
  }

  private val executor = Executors.newSingleThreadExecutor()

  override fun onStartJob(params: JobParameters): Boolean {
    executor.execute(MultiTask(this, 25, params))
    return true // trabalho assincrono
  }

  override fun onStopJob(params: JobParameters): Boolean = true

  override fun onDestroy() {
    executor.shutdownNow()
    super.onDestroy()
  }
}
