// Stand-in for the minifier's shared hashCode step (a Kotlin data-class helper it moved out of the
// classes): each member folds one field into the running hash as (acc + X.hashCode(v)) * m.
package app.util;

public final class HashSteps {
    private HashSteps() {
    }

    public static int mixDouble(double value, int acc, int m) {
        return (acc + Double.hashCode(value)) * m;
    }

    public static int mixInt(int value, int acc, int m) {
        return (acc + Integer.hashCode(value)) * m;
    }

    public static int mixLong(long value, int acc, int m) {
        return (acc + Long.hashCode(value)) * m;
    }
}
