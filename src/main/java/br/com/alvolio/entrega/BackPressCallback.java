/*
 * An androidx back-press callback whose handler does nothing, so while it is enabled it swallows
 * back presses without acting.
 */
package br.com.alvolio.entrega;

public final class BackPressCallback extends androidx.activity.OnBackPressedCallback {
    public final int variant;

    public BackPressCallback(int variant, boolean enabled) {
        super(enabled);
        this.variant = variant;
    }

    @Override
    public final void handleOnBackPressed() {
        // All three branches just return, so variant never changes the behavior.
        switch (this.variant) {
            case 0:
                return;
            case 1:
                return;
            default:
                return;
        }
    }
}
