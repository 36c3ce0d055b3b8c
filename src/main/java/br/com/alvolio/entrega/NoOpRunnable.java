/*
 * Runnable whose run does nothing, usable wherever a Runnable is required but no work is wanted.
 */
package br.com.alvolio.entrega;

public final class NoOpRunnable implements Runnable {
    public final void run() {
    }
}
