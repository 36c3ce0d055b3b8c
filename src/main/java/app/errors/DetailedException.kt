/*
 * Base exception carrying an overridable type and its message as CharSequence.
 */
package app.errors

abstract class DetailedException(
    open val type: String,
    errorMessage: String?,
) : Exception(errorMessage?.toString()) {
    val errorMessage: CharSequence? = errorMessage
}
