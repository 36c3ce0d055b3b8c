/*
 * Value object holding a tile id with an offset, size and run count, all longs. Equality, hashing
 * and text output use all four fields.
 */
package br.com.alvolio.entrega;

import app.util.HashSteps;

public final class DirectoryEntry {
    public final long offset;
    public final long run;
    public final long size;
    public final long tileId;

    public DirectoryEntry(long tileId, long offset, long size, long run) {
        this.tileId = tileId;
        this.offset = offset;
        this.size = size;
        this.run = run;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DirectoryEntry)) {
            return false;
        }
        DirectoryEntry entrada = (DirectoryEntry) obj;
        if (this.tileId != entrada.tileId) {
            return false;
        }
        if (this.offset != entrada.offset) {
            return false;
        }
        if (this.size != entrada.size) {
            return false;
        }
        if (this.run != entrada.run) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds tileId, offset, size, then run with multiplier 31, the same order equals checks.
        // Adding run's hash last means no final multiply.
        return Long.hashCode(this.run) + HashSteps.mixLong(this.size, HashSteps.mixLong(this.offset, Long.hashCode(this.tileId) * 31, 31), 31);
    }

    public final String toString() {
        // Labels are Portuguese (tamanho for size, corrida for run), so log text does not match
        // the field names.
        StringBuilder sb = new StringBuilder("Entrada(tileId=");
        sb.append(this.tileId);
        sb.append(", offset=");
        sb.append(this.offset);
        sb.append(", tamanho=");
        sb.append(this.size);
        sb.append(", corrida=");
        sb.append(this.run);
        sb.append(")");
        return sb.toString();
    }
}
