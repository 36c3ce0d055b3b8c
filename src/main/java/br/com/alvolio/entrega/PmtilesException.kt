package br.com.alvolio.entrega

import java.io.IOException

/** Arquivo PMTiles que não dá pra ler: cabeçalho, diretório ou pedido de área fora do esperado. */
class PmtilesException(message: String, cause: Throwable?) : IOException(message, cause)
