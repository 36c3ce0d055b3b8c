/*
 * Shows a failure from the Google Play connection step. Loading is switched off first, then known
 * network exceptions are mapped to Portuguese messages for the user.
 */
package br.com.alvolio.entrega

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class GooglePairingErrorHandler(
    val activity: PairingActivity,
) : Function1<Throwable, Unit> {
    override fun invoke(error: Throwable) {
        activity.setLoading(false)
        // Order matters: every specific socket and SSL case is a subclass of IOException, so the
        // IOException branch must stay below them or it would catch them all.
        val networkMessage = when (error) {
            is UnknownHostException -> "Sem internet agora. Ligue os dados ou o Wi-Fi e tente de novo."
            is ConnectException, is SocketTimeoutException, is NoRouteToHostException,
            is PortUnreachableException -> "Não deu pra falar com o HBX agora. Confira sua internet e tente de novo."
            is SSLException -> "A conexão com o HBX não pôde ser verificada. Confira a data e a hora do aparelho e tente de novo."
            is IOException -> "A internet caiu no meio do caminho. Tente de novo."
            else -> null
        }
        // Falls back to the exception's own message, then to a fixed text, so an
        // IllegalStateException without a message shows the Google Play text.
        activity.showError(networkMessage ?: error.message ?: "Não foi possível conectar com Google Play.")
    }
}
