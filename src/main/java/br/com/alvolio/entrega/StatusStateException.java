package br.com.alvolio.entrega;

/**
 * Unchecked counterpart of StatusException, carrying a status code.
 */
public final class StatusStateException extends IllegalStateException {
    private final int statusCode;

    public StatusStateException(String message, int statusCode) {
        super(message);
        this.statusCode = statusCode;
    }

    public final int getStatusCode() {
        return this.statusCode;
    }
}
