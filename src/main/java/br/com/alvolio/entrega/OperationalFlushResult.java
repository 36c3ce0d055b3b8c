/*
 * Immutable pair of pending and retry flags with value equality over both. hashCode is 31 times
 * the pending hash plus the retry hash. For example, pending=true and retry=false give 31*1231 +
 * 1237 = 39398.
 */
package br.com.alvolio.entrega;

public final class OperationalFlushResult {

    public final boolean pending;
    public final boolean retry;

    public OperationalFlushResult(boolean pending, boolean retry) {
        this.pending = pending;
        this.retry = retry;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OperationalFlushResult)) {
            return false;
        }
        OperationalFlushResult operationalFlushResult = (OperationalFlushResult) other;
        if (this.pending != operationalFlushResult.pending) {
            return false;
        }
        // Reached only when pending already matches, so a true result needs both flags equal.
        return this.retry == operationalFlushResult.retry;
    }

    @Override
    public final int hashCode() {
        return Boolean.hashCode(this.retry) + (Boolean.hashCode(this.pending) * 31);
    }

    @Override
    public final String toString() {
        return "OperationalFlushResult(pending=" + this.pending + ", retry=" + this.retry + ")";
    }
}
