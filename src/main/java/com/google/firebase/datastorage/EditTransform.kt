/*
 * Adapts a plain transform into the suspend form that DataStore's edit takes, discarding the
 * transform's result.
 */
package com.google.firebase.datastorage

import androidx.datastore.preferences.core.MutablePreferences

class EditTransform(private val transform: (MutablePreferences) -> Any?) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        transform(prefs)
    }
}
