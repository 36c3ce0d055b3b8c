package br.com.alvolio.entrega

/** Exceção que carrega, além da mensagem, um código de status. */
class StatusException(message: String, val status: Int) : Exception(message)
