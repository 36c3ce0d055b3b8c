/*
 * Reads one key from the first emission of the storage's data; the default is returned when the
 * flow emits nothing or the key is absent.
 */
package com.google.firebase.datastorage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

class ReadPreference<T>(
    private val storage: JavaDataStorage,
    private val key: Preferences.Key<T>,
    private val defaultValue: T
) : suspend (CoroutineScope) -> T {
    override suspend fun invoke(scope: CoroutineScope): T {
        val prefs = storage.dataStore.data.firstOrNull()
        return prefs?.get(key) ?: defaultValue
    }
}
