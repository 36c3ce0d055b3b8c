/*
 * Immutable snapshot of two flags, validated and unmetered, compared field by field in equals.
 */
package br.com.alvolio.entrega;

public final class OperationalNetworkState {

    public final boolean validated;
    public final boolean unmetered;

    public OperationalNetworkState(boolean validated, boolean unmetered) {
        this.validated = validated;
        this.unmetered = unmetered;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof OperationalNetworkState)) {
            return false;
        }
        OperationalNetworkState operationalNetworkState = (OperationalNetworkState) other;
        // validated is checked first, and a mismatch returns false without reading unmetered.
        if (this.validated != operationalNetworkState.validated) {
            return false;
        }
        return this.unmetered == operationalNetworkState.unmetered;
    }

    @Override
    public final int hashCode() {
        // Weighting validated by 31 makes the order of values matter. true/false gives 31*1231 +
        // 1237 = 39398, while false/true gives 31*1237 + 1231 = 39578, so swapped flags hash
        // differently.
        return Boolean.hashCode(this.unmetered) + (Boolean.hashCode(this.validated) * 31);
    }

    @Override
    public final String toString() {
        return "OperationalNetworkState(validated=" + this.validated + ", unmetered=" + this.unmetered + ")";
    }
}
