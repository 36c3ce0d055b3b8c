/*
 * An IllegalStateException that also carries an integer status code for callers to read.
 */
package br.com.alvolio.entrega

class StatusCodeException(
    message: String,
    private val statusCode: Int,
) : IllegalStateException(message) {
    fun getStatusCode(): Int = statusCode
}
