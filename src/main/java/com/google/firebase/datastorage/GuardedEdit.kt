/*
 * Runs one DataStore edit with the storage's editing flag set, and rejects an edit started while
 * the flag is already set.
 */
package com.google.firebase.datastorage

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.CoroutineScope

class GuardedEdit(
    private val storage: JavaDataStorage,
    private val transform: (MutablePreferences) -> Any?
) : suspend (CoroutineScope) -> Preferences {
    override suspend fun invoke(scope: CoroutineScope): Preferences {
        // A nested edit throws IllegalStateException at this check instead of reaching
        // dataStore.edit.
        if (storage.editing.get() == true) {
            error(
                message = "Don't call JavaDataStorage.edit() from within an existing edit() callback.\n" +
                    "This causes deadlocks, and is generally indicative of a code smell.\n" +
                    "Instead, either pass around the initial `MutablePreferences` instance, or don't do everything in a single callback. "
            )
        }

        storage.editing.set(true)
        try {
            return storage.dataStore.edit(EditTransform(transform))
        } finally {
            storage.editing.set(false)
        }
    }
}
