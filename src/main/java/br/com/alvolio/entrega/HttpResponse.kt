/*
 * Response body and HTTP status; isSuccessful accepts only 2xx codes, so 204 passes and 304 fails.
 */
package br.com.alvolio.entrega

internal data class HttpResponse(val body: String, val status: Int) {
    val isSuccessful: Boolean get() = status in 200..299

    override fun hashCode(): Int = status.hashCode() * 31 + body.hashCode()

    override fun toString(): String = "Response(status=$status, body=$body)"
}
