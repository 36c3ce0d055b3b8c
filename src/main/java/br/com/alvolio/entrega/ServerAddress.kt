package br.com.alvolio.entrega

/**
 * Endereço do servidor da API e do arquivo do mapa. Valem os endereços que o código nomeia, a
 * menos que a propriedade de sistema "hbx.servidor" aponte outro servidor: as execuções locais e
 * os testes apontam para o substituto em loopback.
 */
object ServerAddress {
    const val PROPERTY = "hbx.servidor"

    /** Base da API: a dada, ou a da propriedade. */
    @JvmStatic
    fun api(default: String): String = System.getProperty(PROPERTY)?.trimEnd('/') ?: default

    /** Arquivo do mapa: o dado, ou o mesmo nome de arquivo no servidor da propriedade. */
    @JvmStatic
    fun map(default: String): String =
        System.getProperty(PROPERTY)?.let { it.trimEnd('/') + "/" + default.substringAfterLast('/') } ?: default
}
