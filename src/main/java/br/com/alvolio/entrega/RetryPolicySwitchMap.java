/*
 * Fills a static int table once at class load. Each RetryPolicy constant gets a label from 1 to 3
 * in declaration order, stored at its ordinal index.
 */
package br.com.alvolio.entrega;

// Maps RetryPolicy ordinals to case labels for switches over RetryPolicy.
public abstract class RetryPolicySwitchMap {

    public static final int[] $SwitchMap$br$com$alvolio$entrega$RetryPolicy;

    static {
        int[] cases = new int[RetryPolicy.values().length];
        // Each NoSuchFieldError catch lets the table still build if a constant is missing at run
        // time. That slot stays 0, which matches no case label.
        try {
            cases[RetryPolicy.RETRY_WITHOUT_POINT.ordinal()] = 1;
        } catch (NoSuchFieldError e) {
        }
        try {
            cases[RetryPolicy.RETRY.ordinal()] = 2;
        } catch (NoSuchFieldError e) {
        }
        try {
            cases[RetryPolicy.QUARANTINE_AND_CONTINUE.ordinal()] = 3;
        } catch (NoSuchFieldError e) {
        }
        $SwitchMap$br$com$alvolio$entrega$RetryPolicy = cases;
    }
}
