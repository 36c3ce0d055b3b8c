/*
 * IllegalStateException subclass that only forwards its message to the superclass constructor.
 */
package br.com.alvolio.entrega;

public final class DownloadStateException extends IllegalStateException {

    public DownloadStateException(String message) {
        super(message);
    }
}
