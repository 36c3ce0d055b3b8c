/*
 * Immutable value that holds a tile count and byte total for a circle, the count and bytes still
 * missing, and a list of bands. equals requires all five fields to match. hashCode chains the
 * numeric fields through HashSteps calls that pass 31, seeded with 31 times the circle tile count,
 * then adds the bands hash. toString prints Portuguese labels.
 */
package br.com.alvolio.entrega;

import app.util.HashSteps;
import java.util.List;

public final class DownloadPlan {

    public final long bytesInCircle;
    public final long bytesMissing;
    /**
     * Typed as Object but set from a List, so equality and hashing use that list's own methods. It
     * must be non-null, because equals and hashCode call it directly.
     */
    public final Object bands;
    public final int tilesInCircle;
    public final int tilesMissing;

    public DownloadPlan(int tilesInCircle, long bytesInCircle, int tilesMissing, long bytesMissing, List bands) {
        this.tilesInCircle = tilesInCircle;
        this.bytesInCircle = bytesInCircle;
        this.tilesMissing = tilesMissing;
        this.bytesMissing = bytesMissing;
        this.bands = bands;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof DownloadPlan)) {
                return false;
            }
            DownloadPlan downloadPlan = (DownloadPlan) other;
            if (this.tilesInCircle != downloadPlan.tilesInCircle || this.bytesInCircle != downloadPlan.bytesInCircle || this.tilesMissing != downloadPlan.tilesMissing || this.bytesMissing != downloadPlan.bytesMissing || !this.bands.equals(downloadPlan.bands)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        return this.bands.hashCode() + HashSteps.mixLong(this.bytesMissing, HashSteps.mixInt(this.tilesMissing, HashSteps.mixLong(this.bytesInCircle, Integer.hashCode(this.tilesInCircle) * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "Plano(tilesNoCirculo=" + this.tilesInCircle + ", bytesNoCirculo=" + this.bytesInCircle + ", tilesFaltando=" + this.tilesMissing + ", bytesFaltando=" + this.bytesMissing + ", faixas=" + this.bands + ")";
    }
}
