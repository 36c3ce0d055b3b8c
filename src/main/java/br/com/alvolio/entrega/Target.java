/*
 * Immutable record of a z/x/y position with a byte offset and size. equals needs all five fields
 * to match. hashCode chains the fields through HashSteps calls that pass 31, starting from the
 * offset.
 */
package br.com.alvolio.entrega;

import app.util.HashSteps;

public final class Target {

    public final long offset;
    public final int size;
    public final int xPos;
    public final int yPos;
    public final int zLevel;

    /**
     * Parameters run offset, size, z, x, y, which differs from the field declaration order, so
     * callers must follow this order.
     */
    public Target(long offset, int size, int zLevel, int xPos, int yPos) {
        this.offset = offset;
        this.size = size;
        this.zLevel = zLevel;
        this.xPos = xPos;
        this.yPos = yPos;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Target)) {
            return false;
        }
        Target target = (Target) other;
        long otherOffset = target.offset;
        if (this.offset == otherOffset && this.size == target.size && this.zLevel == target.zLevel && this.xPos == target.xPos && this.yPos == target.yPos) {
            return true;
        }
        return false;
    }

    @Override
    public final int hashCode() {
        // Long.hashCode folds the offset into an int, which is multiplied by 31 to seed the chain;
        // yPos is added last, unmixed.
        return Integer.hashCode(this.yPos) + HashSteps.mixInt(this.xPos, HashSteps.mixInt(this.zLevel, HashSteps.mixInt(this.size, Long.hashCode(this.offset) * 31, 31), 31), 31);
    }

    @Override
    public final String toString() {
        return "Alvo(offset=" + this.offset + ", tamanho=" + this.size + ", z=" + this.zLevel + ", x=" + this.xPos + ", y=" + this.yPos + ")";
    }
}
