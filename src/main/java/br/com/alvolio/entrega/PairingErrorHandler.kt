/*
 * Turns a pairing failure into a user message. A 401 status wipes the stored credentials and asks
 * for pairing again. Network exceptions get fixed texts, and anything else shows its own message
 * or a default.
 */
package br.com.alvolio.entrega

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLException

class PairingErrorHandler(private val activity: PairingActivity) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) = with(activity) {
        if (error is StatusException && error.status == 401) {
            credentialStore.clear()
            showPairingMessage("Este aparelho foi desconectado. Vincule novamente este aparelho.")
        } else {
            // The socket and SSL cases must stay above IOException, which all of them extend, or
            // they would get its generic text. The else branch returns null, so those errors fall
            // through to error.message.
            val msg = when (error) {
                is UnknownHostException -> "Sem internet agora. Ligue os dados ou o Wi-Fi e tente de novo."
                is ConnectException, is SocketTimeoutException, is NoRouteToHostException,
                is PortUnreachableException -> "Não deu pra falar com o HBX agora. Confira sua internet e tente de novo."
                is SSLException -> "A conexão com o HBX não pôde ser verificada. Confira a data e a hora do aparelho e tente de novo."
                is IOException -> "A internet caiu no meio do caminho. Tente de novo."
                else -> null
            } ?: error.message ?: "Não foi possível conectar ao HBX."
            showPairingMessage(msg)
        }
    }
}
