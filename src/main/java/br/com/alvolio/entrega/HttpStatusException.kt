/*
 * Exception carrying an error message together with an HTTP status code.
 */
package br.com.alvolio.entrega

internal class HttpStatusException(message: String, val status: Int) : Exception(message)
