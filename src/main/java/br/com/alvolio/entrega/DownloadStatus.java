/*
 * Eight download outcomes, each carrying a camelCase key string returned by getChave. getEntries
 * exposes a Kotlin EnumEntries list built once from values().
 */
package br.com.alvolio.entrega;

public enum DownloadStatus {
    OK("ok"),
    SEM_COORDENADA("semCoordenada"),
    JA_BAIXANDO("jaBaixando"),
    SEM_REDE("semRede"),
    PRECISA_WIFI("precisaWifi"),
    FALHA_REDE("falhaRede"),
    FALHA_DISCO("falhaDisco"),
    GRANDE_DEMAIS("grandeDemais");

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    /**
     * Key differs from the constant name; for example, SEM_REDE maps to "semRede" and FALHA_DISCO
     * to "falhaDisco".
     */
    private final String chave;

    DownloadStatus(String chave) {
        this.chave = chave;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getChave() {
        return this.chave;
    }
}
