/*
 * DetailedException base that locks type against further overriding and rejects an empty type with
 * IllegalArgumentException at construction.
 */
package app.errors.typed

import app.errors.DetailedException

abstract class ValidatedTypeException(final override val type: String, errorMessage: String?) :
    DetailedException(type, errorMessage) {

    companion object {
        const val CODE = 0
    }

    init {
        require(type.isNotEmpty()) { "type must not be empty" }
    }
}
