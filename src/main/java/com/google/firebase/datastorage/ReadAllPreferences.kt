/*
 * Returns every stored key and value from the first emission of the storage's data, or an empty
 * map if the flow completes without emitting.
 */
package com.google.firebase.datastorage

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.firstOrNull

class ReadAllPreferences(private val storage: JavaDataStorage) : suspend (CoroutineScope) -> Map<Preferences.Key<*>, Any> {
    override suspend fun invoke(scope: CoroutineScope): Map<Preferences.Key<*>, Any> {
        val prefs = storage.dataStore.data.firstOrNull()
        return prefs?.asMap() ?: emptyMap()
    }
}
