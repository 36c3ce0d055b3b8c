package br.com.alvolio.entrega;

public enum FailureHandling {
    TERMINAL,
    RETRY,
    QUARANTINE;

    /**
     * Computed once in the static initializer; getEntries returns that same object.
     */
    private static final C1.a_2 ENTRIES = V1.b_2.p(values());

    public static C1.a_2 getEntries() {
        return ENTRIES;
    }
}
