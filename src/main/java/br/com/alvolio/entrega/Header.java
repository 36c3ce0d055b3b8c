/*
 * Record of a tiled-map header: a version, byte offsets and sizes of root, metadata, leaf and data
 * sections, three tile counts, compression and type codes, a zoom range, geographic bounds and a
 * center point. It only stores what the constructor receives and does no parsing or checking, so
 * any validation must come from whoever builds it. equals compares all 25 fields, using
 * Double.compare for coordinates. hashCode folds the same fields in constructor order.
 */
package br.com.alvolio.entrega;

import app.util.HashSteps;

public final class Header {
    /**
     * addressedTiles, tileEntries and tileContents are separate counts. Nothing here relates them
     * or checks them against each other.
     */
    public final long addressedTiles;
    public final long dataOffset;
    public final long dataSize;
    /**
     * grouped is the only boolean. Its hash (1231 for true, 1237 for false) is mixed in at a
     * distinct point in hashCode.
     */
    public final boolean grouped;
    /**
     * internalCompression, tileCompression and tileType are kept as raw ints. This class maps none
     * of them to a meaning.
     */
    public final int internalCompression;
    /**
     * Coordinates are doubles stored as given. Nothing checks that min is at most max or that the
     * center lies inside the bounds.
     */
    public final double latCenter;
    public final double latMax;
    public final double latMin;
    public final long leafOffset;
    public final long leafSize;
    public final double lonCenter;
    public final double lonMax;
    public final double lonMin;
    public final long metadataOffset;
    public final long metadataSize;
    /**
     * Offsets and sizes are longs taken as given. Nothing checks that offset plus size stays in
     * range or that sections do not overlap.
     */
    public final long rootOffset;
    public final long rootSize;
    public final int tileCompression;
    public final long tileContents;
    public final long tileEntries;
    public final int tileType;
    public final int version;
    public final int zoomCenter;
    public final int zoomMax;
    public final int zoomMin;

    /**
     * Takes 25 values positionally. The bounds arrive interleaved as lonMin, latMin, lonMax,
     * latMax, so swapping two adjacent doubles still compiles and silently mislabels a coordinate.
     */
    public Header(int version, long rootOffset, long rootSize, long metadataOffset, long metadataSize, long leafOffset, long leafSize, long dataOffset, long dataSize, long addressedTiles, long tileEntries, long tileContents, boolean grouped, int internalCompression, int tileCompression, int tileType, int zoomMin, int zoomMax, double lonMin, double latMin, double lonMax, double latMax, int zoomCenter, double lonCenter, double latCenter) {
        this.version = version;
        this.rootOffset = rootOffset;
        this.rootSize = rootSize;
        this.metadataOffset = metadataOffset;
        this.metadataSize = metadataSize;
        this.leafOffset = leafOffset;
        this.leafSize = leafSize;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
        this.addressedTiles = addressedTiles;
        this.tileEntries = tileEntries;
        this.tileContents = tileContents;
        this.grouped = grouped;
        this.internalCompression = internalCompression;
        this.tileCompression = tileCompression;
        this.tileType = tileType;
        this.zoomMin = zoomMin;
        this.zoomMax = zoomMax;
        this.lonMin = lonMin;
        this.latMin = latMin;
        this.lonMax = lonMax;
        this.latMax = latMax;
        this.zoomCenter = zoomCenter;
        this.lonCenter = lonCenter;
        this.latCenter = latCenter;
    }

    /**
     * Stops at the first differing field, checked in constructor order.
     */
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Header)) {
            return false;
        }
        Header cabecalho = (Header) obj;
        if (this.version != cabecalho.version) {
            return false;
        }
        if (this.rootOffset != cabecalho.rootOffset) {
            return false;
        }
        if (this.rootSize != cabecalho.rootSize) {
            return false;
        }
        if (this.metadataOffset != cabecalho.metadataOffset) {
            return false;
        }
        if (this.metadataSize != cabecalho.metadataSize) {
            return false;
        }
        if (this.leafOffset != cabecalho.leafOffset) {
            return false;
        }
        if (this.leafSize != cabecalho.leafSize) {
            return false;
        }
        if (this.dataOffset != cabecalho.dataOffset) {
            return false;
        }
        if (this.dataSize != cabecalho.dataSize) {
            return false;
        }
        if (this.addressedTiles != cabecalho.addressedTiles) {
            return false;
        }
        if (this.tileEntries != cabecalho.tileEntries) {
            return false;
        }
        if (this.tileContents != cabecalho.tileContents) {
            return false;
        }
        if (this.grouped != cabecalho.grouped) {
            return false;
        }
        if (this.internalCompression != cabecalho.internalCompression) {
            return false;
        }
        if (this.tileCompression != cabecalho.tileCompression) {
            return false;
        }
        if (this.tileType != cabecalho.tileType) {
            return false;
        }
        if (this.zoomMin != cabecalho.zoomMin) {
            return false;
        }
        if (this.zoomMax != cabecalho.zoomMax) {
            return false;
        }
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
        // This keeps equals consistent with Double.hashCode.
        if (Double.compare(this.lonMin, cabecalho.lonMin) != 0) {
            return false;
        }
        if (Double.compare(this.latMin, cabecalho.latMin) != 0) {
            return false;
        }
        if (Double.compare(this.lonMax, cabecalho.lonMax) != 0) {
            return false;
        }
        if (Double.compare(this.latMax, cabecalho.latMax) != 0) {
            return false;
        }
        if (this.zoomCenter != cabecalho.zoomCenter) {
            return false;
        }
        if (Double.compare(this.lonCenter, cabecalho.lonCenter) != 0) {
            return false;
        }
        if (Double.compare(this.latCenter, cabecalho.latCenter) != 0) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // The boolean hash is added right after the long chain ends at tileContents. The sum is
        // multiplied by 31 before the int and double fields continue.
        int hashCode = Boolean.hashCode(this.grouped);
        // Read innermost first: it starts at version * 31, then folds rootOffset through
        // tileContents and grouped, then internalCompression, tileCompression, tileType, zoomMin,
        // zoomMax, the four bounds, zoomCenter and lonCenter. latCenter's hash is added last with
        // no multiply.
        return Double.hashCode(this.latCenter) + HashSteps.mixDouble(this.lonCenter, HashSteps.mixInt(this.zoomCenter, HashSteps.mixDouble(this.latMax, HashSteps.mixDouble(this.lonMax, HashSteps.mixDouble(this.latMin, HashSteps.mixDouble(this.lonMin, HashSteps.mixInt(this.zoomMax, HashSteps.mixInt(this.zoomMin, HashSteps.mixInt(this.tileType, HashSteps.mixInt(this.tileCompression, HashSteps.mixInt(this.internalCompression, (hashCode + HashSteps.mixLong(this.tileContents, HashSteps.mixLong(this.tileEntries, HashSteps.mixLong(this.addressedTiles, HashSteps.mixLong(this.dataSize, HashSteps.mixLong(this.dataOffset, HashSteps.mixLong(this.leafSize, HashSteps.mixLong(this.leafOffset, HashSteps.mixLong(this.metadataSize, HashSteps.mixLong(this.metadataOffset, HashSteps.mixLong(this.rootSize, HashSteps.mixLong(this.rootOffset, Integer.hashCode(this.version) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31)) * 31, 31), 31), 31), 31), 31), 31), 31), 31), 31), 31), 31);
    }

    public final String toString() {
        // Prints all 25 fields with Portuguese labels in constructor order. Doubles appear in
        // Double.toString form.
        StringBuilder sb = new StringBuilder("Cabecalho(versao=");
        sb.append(this.version);
        sb.append(", raizOffset=");
        sb.append(this.rootOffset);
        sb.append(", raizTamanho=");
        sb.append(this.rootSize);
        sb.append(", metadadosOffset=");
        sb.append(this.metadataOffset);
        sb.append(", metadadosTamanho=");
        sb.append(this.metadataSize);
        sb.append(", folhasOffset=");
        sb.append(this.leafOffset);
        sb.append(", folhasTamanho=");
        sb.append(this.leafSize);
        sb.append(", dadosOffset=");
        sb.append(this.dataOffset);
        sb.append(", dadosTamanho=");
        sb.append(this.dataSize);
        sb.append(", tilesEnderecados=");
        sb.append(this.addressedTiles);
        sb.append(", entradasDeTile=");
        sb.append(this.tileEntries);
        sb.append(", conteudosDeTile=");
        sb.append(this.tileContents);
        sb.append(", agrupado=");
        sb.append(this.grouped);
        sb.append(", compressaoInterna=");
        sb.append(this.internalCompression);
        sb.append(", compressaoDoTile=");
        sb.append(this.tileCompression);
        sb.append(", tipoDoTile=");
        sb.append(this.tileType);
        sb.append(", zoomMin=");
        sb.append(this.zoomMin);
        sb.append(", zoomMax=");
        sb.append(this.zoomMax);
        sb.append(", lonMin=");
        sb.append(this.lonMin);
        sb.append(", latMin=");
        sb.append(this.latMin);
        sb.append(", lonMax=");
        sb.append(this.lonMax);
        sb.append(", latMax=");
        sb.append(this.latMax);
        sb.append(", zoomCentro=");
        sb.append(this.zoomCenter);
        sb.append(", lonCentro=");
        sb.append(this.lonCenter);
        sb.append(", latCentro=");
        sb.append(this.latCenter);
        sb.append(")");
        return sb.toString();
    }
}
