/*
 * IOException subclass carrying a message and, optionally, an underlying IOException cause.
 */
package br.com.alvolio.entrega

import java.io.IOException

    internal class ApiIoException : IOException {
        constructor(mensagem: String) : super(mensagem)
        constructor(mensagem: String, cause: IOException) : super(mensagem, cause)
    }
