/*
 * Runnable that hands one string to one of four static NativeAppBridge handlers, chosen by type,
 * so the call can be posted to run later.
 */
package br.com.alvolio.entrega;

public final class NativeActionRunnable implements Runnable {
    public final int type;
    public final NativeAppBridge bridge;
    public final String value;

    /**
     * Parameters arrive as bridge, value, type, an order unlike the fields. Passing the wrong type
     * value silently picks another handler.
     */
    public NativeActionRunnable(NativeAppBridge nativeAppBridge, String value, int type) {
        this.type = type;
        this.bridge = nativeAppBridge;
        this.value = value;
    }

    public final void run() {
        switch (this.type) {
            case 0:
                NativeAppBridge.handleMessage(this.bridge, this.value);
                return;
            case 1:
                NativeAppBridge.handleCommand(this.bridge, this.value);
                return;
            case 2:
                NativeAppBridge.handleProof(this.bridge, this.value);
                return;
            // Any type other than 0, 1 or 2, negatives included, reaches handleRequest.
            default:
                NativeAppBridge.handleRequest(this.bridge, this.value);
                return;
        }
    }
}
