/*
 * Bounding box of four doubles in longitude and latitude. equals, hashCode and toString cover all
 * four, in constructor order.
 */
package br.com.alvolio.entrega;

import app.util.HashSteps;

public final class TileBounds {
    public final double latMax;
    public final double latMin;
    public final double lonMax;
    public final double lonMin;

    /**
     * Arguments come as lonMin, latMin, lonMax, latMax, the order Header uses for its bounds.
     * Nothing checks that each min is at most its max.
     */
    public TileBounds(double lonMin, double latMin, double lonMax, double latMax) {
        this.lonMin = lonMin;
        this.latMin = latMin;
        this.lonMax = lonMax;
        this.latMax = latMax;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileBounds)) {
            return false;
        }
        TileBounds caixa = (TileBounds) obj;
        // Double.compare makes NaN equal to itself and 0.0 unequal to -0.0, matching what
        // Double.hashCode produces.
        if (Double.compare(this.lonMin, caixa.lonMin) != 0) {
            return false;
        }
        if (Double.compare(this.latMin, caixa.latMin) != 0) {
            return false;
        }
        if (Double.compare(this.lonMax, caixa.lonMax) != 0) {
            return false;
        }
        if (Double.compare(this.latMax, caixa.latMax) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds lonMin, latMin, then lonMax with multiplier 31 and adds latMax's hash last without
        // a multiply.
        return Double.hashCode(this.latMax) + HashSteps.mixDouble(this.lonMax, HashSteps.mixDouble(this.latMin, Double.hashCode(this.lonMin) * 31, 31), 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Caixa(lonMin=");
        sb.append(this.lonMin);
        sb.append(", latMin=");
        sb.append(this.latMin);
        sb.append(", lonMax=");
        sb.append(this.lonMax);
        sb.append(", latMax=");
        sb.append(this.latMax);
        sb.append(")");
        return sb.toString();
    }
}
