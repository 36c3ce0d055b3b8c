/*
 * Reacts to a keyguard dismiss request for the alarm activity. Cancellation finishes the activity,
 * while both success and error call onKeyguardDismissed, so an error is treated like success.
 */
package br.com.alvolio.entrega;

import android.app.KeyguardManager;

public final class KeyguardDismissHandler extends KeyguardManager.KeyguardDismissCallback {
    public final MissaoAlarmeActivity activity;

    public KeyguardDismissHandler(MissaoAlarmeActivity missaoAlarmeActivity) {
        this.activity = missaoAlarmeActivity;
    }

    public void onDismissCancelled() {
        this.activity.finish();
    }

    public void onDismissError() {
        this.activity.onKeyguardDismissed();
    }

    public void onDismissSucceeded() {
        this.activity.onKeyguardDismissed();
    }
}
