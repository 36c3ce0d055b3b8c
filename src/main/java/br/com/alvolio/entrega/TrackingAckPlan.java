/*
 * Value holder pairing an insertion-ordered set of acknowledged ids with a
 * stopAfterAcknowledgement flag; equality and hashing cover both. The set is stored as passed, not
 * copied, so later changes to it change this plan's equals and hashCode results.
 */
package br.com.alvolio.entrega;

import java.util.LinkedHashSet;

public final class TrackingAckPlan {

    public final LinkedHashSet acknowledgedIds;
    public final boolean stopAfterAcknowledgement;

    public TrackingAckPlan(LinkedHashSet acknowledgedIds, boolean stopAfterAcknowledgement) {
        this.acknowledgedIds = acknowledgedIds;
        this.stopAfterAcknowledgement = stopAfterAcknowledgement;
    }

    @Override
    public final boolean equals(Object other) {
        if (this != other) {
            if (!(other instanceof TrackingAckPlan)) {
                return false;
            }
            TrackingAckPlan trackingAckPlan = (TrackingAckPlan) other;
            LinkedHashSet linkedHashSet = trackingAckPlan.acknowledgedIds;
            // Set equality ignores insertion order, so sets {a, b} and {b, a} compare equal here.
            if (!this.acknowledgedIds.equals(linkedHashSet)) {
                return false;
            }
            if (this.stopAfterAcknowledgement != trackingAckPlan.stopAfterAcknowledgement) {
                return false;
            }
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // A set hash is the sum of its element hashes. An empty set hashes to 0, so an empty plan
        // with the flag true hashes to 1231.
        return Boolean.hashCode(this.stopAfterAcknowledgement) + (this.acknowledgedIds.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "TrackingAckPlan(acknowledgedIds=" + this.acknowledgedIds + ", stopAfterAcknowledgement=" + this.stopAfterAcknowledgement + ")";
    }
}
