/*
 * Three failure-handling modes; getEntries returns a Kotlin EnumEntries list cached at class
 * initialization.
 */
package br.com.alvolio.entrega;

public enum FailureHandling {
    TERMINAL,
    RETRY,
    QUARANTINE;

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }
}
