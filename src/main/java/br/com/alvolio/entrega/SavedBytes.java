/*
 * Immutable tile count and byte total with value equality on both fields; toString prints
 * Portuguese labels.
 */
package br.com.alvolio.entrega;

public final class SavedBytes {

    public final long bytes;
    public final int tiles;

    public SavedBytes(int tiles, long bytes) {
        this.bytes = bytes;
        this.tiles = tiles;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SavedBytes)) {
            return false;
        }
        SavedBytes savedBytes = (SavedBytes) other;
        if (this.bytes != savedBytes.bytes) {
            return false;
        }
        return this.tiles == savedBytes.tiles;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the 64-bit byte total into an int before weighting it by 31. For
        // example, tiles=2 and bytes=10 give 10*31 + 2 = 312.
        return Integer.hashCode(this.tiles) + (Long.hashCode(this.bytes) * 31);
    }

    @Override
    public final String toString() {
        return "Guardado(bytes=" + this.bytes + ", tiles=" + this.tiles + ")";
    }
}
