/*
 * Restarts the task with OfflineLauncherActivity as a launcher entry, ignoring the session. It
 * then finishes this activity and turns off the transition animation.
 */
package br.com.alvolio.entrega

import android.content.Intent

import org.json.JSONObject

class OfflineLauncherRedirect(private val activity: PairingActivity) : (JSONObject) -> Unit {
    override fun invoke(session: JSONObject) {
        activity.startActivity(
            Intent(activity, OfflineLauncherActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK),
        )
        activity.finish()
        @Suppress("DEPRECATION")
        activity.overridePendingTransition(0, 0)
    }
}
