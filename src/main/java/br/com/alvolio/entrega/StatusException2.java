package br.com.alvolio.entrega;

/**
 * Checked exception that carries a status code alongside its message.
 */
public final class StatusException2 extends Exception {
    private final int status;

    public StatusException2(String message, int status) {
        super(message);
        this.status = status;
    }

    public final int getStatus() {
        return this.status;
    }
}
