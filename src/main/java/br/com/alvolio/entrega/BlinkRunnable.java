/*
 * Makes a TextView pulse by animating its alpha between 1.0 and 0.35, rescheduling itself on the
 * activity's handler.
 */
package br.com.alvolio.entrega;

import android.view.ViewPropertyAnimator;
import android.widget.TextView;

public final class BlinkRunnable implements Runnable {
    public final MissaoAlarmeActivity activity;
    public boolean visible;
    public final TextView view;

    public BlinkRunnable(TextView textView, MissaoAlarmeActivity missaoAlarmeActivity) {
        this.view = textView;
        this.activity = missaoAlarmeActivity;
    }

    public final void run() {
        TextView textView = this.view;
        // visible starts false, so the first run fades to 0.35. The next run restores 1.0, and so
        // on.
        ViewPropertyAnimator alpha = textView.animate().alpha(this.visible ? 1.0f : 0.35f);
        alpha.setDuration(620).start();
        this.visible = !this.visible;
        // Each 620 ms fade ends before the 680 ms repost. The loop only stops if this runnable is
        // removed from the handler.
        this.activity.handler.postDelayed(this, 680);
    }
}
