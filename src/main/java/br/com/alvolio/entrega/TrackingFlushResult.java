/*
 * Immutable pair of pending and retry flags; two results are equal only when both flags match.
 */
package br.com.alvolio.entrega;

public final class TrackingFlushResult {

    public final boolean pending;
    public final boolean retry;

    public TrackingFlushResult(boolean pending, boolean retry) {
        this.pending = pending;
        this.retry = retry;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TrackingFlushResult)) {
            return false;
        }
        TrackingFlushResult trackingFlushResult = (TrackingFlushResult) other;
        // pending is compared first, and a mismatch returns false before retry is read.
        if (this.pending != trackingFlushResult.pending) {
            return false;
        }
        return this.retry == trackingFlushResult.retry;
    }

    @Override
    public final int hashCode() {
        // pending is weighted by 31, so pending=false with retry=true gives 31*1237 + 1231 =
        // 39578. The reverse pairing gives 39398.
        return Boolean.hashCode(this.retry) + (Boolean.hashCode(this.pending) * 31);
    }

    @Override
    public final String toString() {
        return "TrackingFlushResult(pending=" + this.pending + ", retry=" + this.retry + ")";
    }
}
