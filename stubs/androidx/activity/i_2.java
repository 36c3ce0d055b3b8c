// Stand-in for the minifier's shared hashCode step (a Kotlin data-class helper it moved here):
// each member folds one field into the running hash as (acc + X.hashCode(v)) * m.
package androidx.activity;

public final class i_2 {
    private i_2() {
    }

    public static int a(double value, int acc, int m) {
        return (acc + Double.hashCode(value)) * m;
    }

    public static int b(int value, int acc, int m) {
        return (acc + Integer.hashCode(value)) * m;
    }

    public static int d(long value, int acc, int m) {
        return (acc + Long.hashCode(value)) * m;
    }
}
