/*
 * IllegalStateException subclass that only passes its message to the superclass.
 */
package br.com.alvolio.entrega;

public final class SyncStateException extends IllegalStateException {

    public SyncStateException(String message) {
        super(message);
    }
}
