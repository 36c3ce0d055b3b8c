package br.com.alvolio.entrega

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.dispatch.StartupTask

/**
 * Asks for the notification permission, which push messages (mobile actions, recados) need. A
 * granted permission registers the push token (StartupTask 6); the result is RESULT_OK when granted.
 */
open class NotificationPermissionActivity : ComponentActivity() {
    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onPermissionResult(granted)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED
        ) {
            onPermissionResult(true)
            return
        }
        AlertDialog.Builder(this)
            .setTitle("Ativar notificações")
            .setMessage("As notificações trazem os recados da central e as ações do dia, mesmo com o app fechado.")
            .setPositiveButton("Permitir") { _, _ -> permissionRequest.launch(Manifest.permission.POST_NOTIFICATIONS) }
            .setNegativeButton("Agora não") { dialog, _ -> dialog.cancel() }
            .setOnCancelListener(NotificationPermissionCancelListener(this))
            .show()
    }

    /** The prompt was dismissed without asking: the caller gets RESULT_CANCELED. */
    fun onPromptDismissed() {
        setResult(RESULT_CANCELED)
    }

    private fun onPermissionResult(granted: Boolean) {
        if (granted) AppExecutors.executor.execute(StartupTask(applicationContext, 6))
        setResult(if (granted) RESULT_OK else RESULT_CANCELED)
        finish()
    }
}
