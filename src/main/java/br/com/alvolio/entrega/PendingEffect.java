/*
 * Value object of a string key, a preview flag and a requestedAt long. equals and hashCode use all
 * three fields.
 */
package br.com.alvolio.entrega;

public final class PendingEffect {
    public final String key;
    public final boolean preview;
    public final long requestedAt;

    /**
     * key is stored without a check. A null key makes both equals and hashCode throw
     * NullPointerException.
     */
    public PendingEffect(String key, boolean preview, long requestedAt) {
        this.key = key;
        this.preview = preview;
        this.requestedAt = requestedAt;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PendingEffect)) {
            return false;
        }
        PendingEffect efeitoPendente = (PendingEffect) obj;
        // Uses String.equals, so effects whose keys are equal but distinct String objects still
        // match.
        if (!this.key.equals(efeitoPendente.key)) {
            return false;
        }
        if (this.preview != efeitoPendente.preview) {
            return false;
        }
        if (this.requestedAt != efeitoPendente.requestedAt) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // For example, with key hash h, preview true (Boolean hash 1231) and requestedAt 0 (Long
        // hash 0), the result is (1231 + h*31)*31 + 0.
        return Long.hashCode(this.requestedAt) + (Boolean.hashCode(this.preview) + this.key.hashCode() * 31) * 31;
    }

    public final String toString() {
        StringBuilder sb = new StringBuilder("EfeitoPendente(key=");
        sb.append(this.key);
        sb.append(", preview=");
        sb.append(this.preview);
        sb.append(", solicitadoEm=");
        sb.append(this.requestedAt);
        sb.append(")");
        return sb.toString();
    }
}
