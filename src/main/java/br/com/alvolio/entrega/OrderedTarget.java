/*
 * Value object pairing a long byte offset and an int size with tile coordinates z, x and y.
 * equals, hashCode and toString all use the five fields in the same order.
 */
package br.com.alvolio.entrega;

import app.util.HashSteps;

public final class OrderedTarget {
    public final long offset;
    /**
     * size is an int while offset is a long, so one target can span at most Integer.MAX_VALUE
     * bytes, although its offset may exceed that.
     */
    public final int size;
    public final int x;
    public final int y;
    public final int z;

    /**
     * Argument order is offset, size, z, x, y, unlike TileCandidate, which takes z, x, y first.
     * All five are positional ints or longs, so a mix-up still compiles.
     */
    public OrderedTarget(long offset, int size, int z, int x, int y) {
        this.offset = offset;
        this.size = size;
        this.z = z;
        this.x = x;
        this.y = y;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof OrderedTarget)) {
            return false;
        }
        OrderedTarget ordenadoAlvo = (OrderedTarget) obj;
        if (this.offset != ordenadoAlvo.offset) {
            return false;
        }
        if (this.size != ordenadoAlvo.size) {
            return false;
        }
        if (this.z != ordenadoAlvo.z) {
            return false;
        }
        if (this.x != ordenadoAlvo.x) {
            return false;
        }
        if (this.y != ordenadoAlvo.y) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Folds offset, size, z, then x with multiplier 31 and adds y's hash last. This is the
        // same order equals compares.
        return Integer.hashCode(this.y) + HashSteps.mixInt(this.x, HashSteps.mixInt(this.z, HashSteps.mixInt(this.size, Long.hashCode(this.offset) * 31, 31), 31), 31);
    }

    public final String toString() {
        // Labels are Portuguese (tamanho for size), so log text differs from the field names.
        StringBuilder sb = new StringBuilder("AlvoOrdenado(offset=");
        sb.append(this.offset);
        sb.append(", tamanho=");
        sb.append(this.size);
        sb.append(", z=");
        sb.append(this.z);
        sb.append(", x=");
        sb.append(this.x);
        sb.append(", y=");
        sb.append(this.y);
        sb.append(")");
        return sb.toString();
    }
}
