/*
 * Sets the Authorization header to "Bearer <token>" on a connection, so it must run before
 * connecting.
 */
package br.com.alvolio.entrega

import java.net.HttpURLConnection

    internal class BearerHeaderSetter(private val token: String) : (HttpURLConnection) -> Unit {
        override fun invoke(connection: HttpURLConnection) {
            connection.setRequestProperty("Authorization", "Bearer $token")
        }
    }
