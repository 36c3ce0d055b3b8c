package br.com.alvolio.entrega

import android.content.Context
import app.dispatch.StartupTask
import java.util.concurrent.Executors

/**
 * Leva a fila de rastreamento ao servidor fora da thread principal: o RotaNotifier envia e
 * reagenda (StartupTask 8).
 */
object OutboxSync {
    private val executor = Executors.newSingleThreadExecutor()

    fun schedule(context: Context) {
        executor.execute(StartupTask(context.applicationContext, 8))
    }
}
