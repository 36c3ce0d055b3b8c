package br.com.alvolio.entrega

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives push (Firebase Cloud Messaging): a new token goes to registration; a message posts the
 * notification that opens its screen with the message's data as the intent's extras. A "recado"
 * (tipo) opens MissaoAlarmeActivity over the lock screen, any other (a mobile action, see
 * MobileActionPayload) MobileActionActivity.
 */
class PushMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) = PushTokenDispatch(AppExecutors, applicationContext).invoke(token)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val recado = data["tipo"] == "recado"
        val intent = Intent(this, if (recado) MissaoAlarmeActivity::class.java else MobileActionActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        val id = if (recado) MissaoAlarmeActivity.NOTIFICATION_ID else data["id"].hashCode()
        val pending = PendingIntent.getActivity(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!
                .createNotificationChannel(NotificationChannel("central", "Recados e ações", NotificationManager.IMPORTANCE_HIGH))
        }
        val notification = NotificationCompat.Builder(this, "central")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(if (recado) data["titulo"].orEmpty().ifBlank { "Recado da central" } else "Nova ação")
            .setContentText(if (recado) data["texto"] else data["message"])
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(pending)
        // A recado takes the screen at once, over the lock screen.
        if (recado) notification.setCategory(NotificationCompat.CATEGORY_ALARM).setFullScreenIntent(pending, true)
        NotificationManagerCompat.from(this).notify(id, notification.build())
    }
}
