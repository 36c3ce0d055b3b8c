/*
 * An edit step that sets one key to the given value in the MutablePreferences it is handed.
 */
package com.google.firebase.datastorage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

class WritePreference<T>(private val key: Preferences.Key<T>, private val value: T) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(prefs: MutablePreferences) {
        prefs[key] = value
    }
}
