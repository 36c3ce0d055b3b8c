/*
 * Stand-in for the push provider (Firebase Cloud Messaging), whose library needs Google Play services
 * and its servers, neither of which runs here. It issues this installation's push token on request
 * and delivers a push message's data the way the app's notification would: a message of tipo
 * "recado" opens MissaoAlarmeActivity, any other (a mobile action) MobileActionActivity, with the
 * data as the intent's extras.
 */
package com.google.firebase.messaging

import android.content.Context
import android.content.Intent
import br.com.alvolio.entrega.MissaoAlarmeActivity
import br.com.alvolio.entrega.MobileActionActivity
import java.util.UUID

object FirebaseMessaging {
    private var token: String? = null

    /** Hands this installation's push token to [onToken]; the first request makes it. */
    @Synchronized
    fun getToken(onToken: (String?) -> Unit) {
        val current = token ?: UUID.randomUUID().toString().also { token = it }
        onToken(current)
    }

    /** Delivers a push message with [data] to the screen it is for. */
    fun deliver(context: Context, data: Map<String, String>) {
        val screen = if (data["tipo"] == "recado") MissaoAlarmeActivity::class.java else MobileActionActivity::class.java
        val intent = Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        data.forEach { (key, value) -> intent.putExtra(key, value) }
        context.startActivity(intent)
    }
}
