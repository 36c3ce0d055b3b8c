/*
 * Runs one MainActivity action per dialog button press, picked by the action code fixed at
 * construction rather than by which button was pressed. Code 1 opens this app's system settings
 * page. Code 2 records disclosure acceptance, then requests location permission or proceeds if it
 * is already held. Codes other than 0, 1 and 2 go to the activity's dialog-choice handler.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings

class MainActivityClickListener(
    private val activity: MainActivity,
    private val action: Int // 0: update dialog button, 1: open app settings, 2: accept location disclosure, else: other dialog choice
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface?, which: Int) {
        val activity = this.activity
        when (action) {
            0 -> {
            }
            1 -> {
                // If no settings screen can handle the intent, the press is silently ignored.
                try {
                    activity.appSettingsLauncher.launch(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${activity.packageName}")))
                } catch (_: ActivityNotFoundException) {
                }
            }
            2 -> {
                // Acceptance is saved before the permission check, so it persists even if
                // permission is then denied.
                activity.getSharedPreferences("hbx_tracking_disclosure", android.content.Context.MODE_PRIVATE)
                    .edit()
                    .putBoolean("accepted_v1", true)
                    .apply()
                if (!activity.hasLocationPermission()) {
                    activity.locationPermissionRequested = true
                    activity.locationPermissionLauncher.launch(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
                } else {
                    activity.onLocationPermissionGranted()
                }
            }
            else -> {
                activity.handleDialogChoice()
            }
        }
    }
}
