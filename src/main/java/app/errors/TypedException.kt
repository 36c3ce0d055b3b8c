/*
 * Base exception holding a type and a message, both private to this class.
 */
package app.errors

abstract class TypedException(
    private val type: String,
    errorMessage: String?,
) : Exception(errorMessage?.toString()) {
    private val errorMessage: CharSequence? = errorMessage
}
