/*
 * Creates threads whose setup depends on the kind fixed at construction. Kind 0 and any kind other
 * than 1 produce named daemon threads. Kind 1 hands creation to
 * NativeAppBridge.createBridgeThread.
 */
package br.com.alvolio.entrega;

import java.util.concurrent.ThreadFactory;

public final class MapThreadFactory implements ThreadFactory {

    public final int kind;

    public MapThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0:
                Thread thread = new Thread(runnable, "hbx-mapa");
                // Marking the thread as a daemon lets the JVM exit without waiting for it to
                // finish.
                thread.setDaemon(true);
                return thread;
            case 1:
                return NativeAppBridge.createBridgeThread(runnable);
            default:
                Thread thread2 = new Thread(runnable, "hbx-mapa-ponte");
                thread2.setDaemon(true);
                return thread2;
        }
    }
}
