/*
 * Checked exception carrying a message plus an integer status code that callers read back with
 * getStatus.
 */
package br.com.alvolio.entrega;

public final class StatusException extends Exception {
    private final int status;

    public StatusException(String message, int status) {
        super(message);
        this.status = status;
    }

    public final int getStatus() {
        return this.status;
    }
}
