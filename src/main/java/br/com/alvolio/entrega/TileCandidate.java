/*
 * Value object of tile coordinates z, x, y plus an int relativeOffset and size. equals, hashCode
 * and toString all use the five fields, coordinates first.
 */
package br.com.alvolio.entrega;

import app.util.HashSteps;

public final class TileCandidate {
    /**
     * Both relativeOffset and size are ints, so each is capped at Integer.MAX_VALUE, unlike the
     * long offset in OrderedTarget.
     */
    public final int relativeOffset;
    public final int size;
    public final int x;
    public final int y;
    public final int z;

    /**
     * Coordinates come first here (z, x, y, relativeOffset, size), unlike OrderedTarget's
     * offset-first order. All are ints, so swapped arguments compile silently.
     */
    public TileCandidate(int z, int x, int y, int relativeOffset, int size) {
        this.z = z;
        this.x = x;
        this.y = y;
        this.relativeOffset = relativeOffset;
        this.size = size;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileCandidate)) {
            return false;
        }
        TileCandidate tileNaFaixa = (TileCandidate) obj;
        if (this.z != tileNaFaixa.z) {
            return false;
        }
        if (this.x != tileNaFaixa.x) {
            return false;
        }
        if (this.y != tileNaFaixa.y) {
            return false;
        }
        if (this.relativeOffset != tileNaFaixa.relativeOffset) {
            return false;
        }
        if (this.size != tileNaFaixa.size) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds z, x, y, then relativeOffset with multiplier 31 and adds size's hash last. This is
        // the same order equals checks.
        return Integer.hashCode(this.size) + HashSteps.mixInt(this.relativeOffset, HashSteps.mixInt(this.y, HashSteps.mixInt(this.x, Integer.hashCode(this.z) * 31, 31), 31), 31);
    }

    public final String toString() {
        // Labels are Portuguese (offsetRelativo, tamanho), so log output differs from the field
        // names.
        StringBuilder sb = new StringBuilder("TileNaFaixa(z=");
        sb.append(this.z);
        sb.append(", x=");
        sb.append(this.x);
        sb.append(", y=");
        sb.append(this.y);
        sb.append(", offsetRelativo=");
        sb.append(this.relativeOffset);
        sb.append(", tamanho=");
        sb.append(this.size);
        sb.append(")");
        return sb.toString();
    }
}
