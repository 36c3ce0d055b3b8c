package br.com.alvolio.entrega

import java.io.IOException

/**
 * Resposta fora de 2xx da API de rastreamento: a mensagem para o usuário, o status HTTP e o código
 * de erro do corpo, quando há.
 */
class TrackingApiException(message: String, val status: Int, val code: String?) : IOException(message)
