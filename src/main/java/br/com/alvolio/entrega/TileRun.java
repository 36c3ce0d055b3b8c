package br.com.alvolio.entrega;

import app.util.HashSteps;

import java.util.ArrayList;

/**
 * tiles is a mutable ArrayList held as given. equals and hashCode read its current contents,
 * so changing it after use as a map key or set member breaks lookup. A null list throws there.
 */
public final class TileRun {
    public final long offset;
    public final int size;
    public final ArrayList<TileCandidate> tiles;

    public TileRun(long offset, int size, ArrayList<TileCandidate> tiles) {
        this.offset = offset;
        this.size = size;
        this.tiles = tiles;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TileRun)) {
            return false;
        }
        TileRun faixaTile = (TileRun) obj;
        if (this.offset != faixaTile.offset) {
            return false;
        }
        if (this.size != faixaTile.size) {
            return false;
        }
        if (!this.tiles.equals(faixaTile.tiles)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        return this.tiles.hashCode() + HashSteps.mixInt(this.size, Long.hashCode(this.offset) * 31, 31);
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("Faixa(offset=");
        sb.append(this.offset);
        sb.append(", tamanho=");
        sb.append(this.size);
        sb.append(", tiles=");
        sb.append(this.tiles);
        sb.append(")");
        return sb.toString();
    }
}
