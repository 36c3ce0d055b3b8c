/*
 * Typed exception base that rejects an empty type with IllegalArgumentException at construction.
 */
package app.errors.typed

import app.errors.TypedException

abstract class TypedFailure(
    private val type: String,
    message: String?,
) : TypedException(type, message) {
    init {
        require(type.isNotEmpty()) { "type must not be empty" }
    }
}
