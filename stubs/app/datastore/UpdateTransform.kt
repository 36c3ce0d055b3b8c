// Stand-in for PreferenceDataStore's updateData step: runs the caller's transform and keeps an
// immutable snapshot of what it returns.
package app.datastore

import androidx.datastore.preferences.core.Preferences
import kotlin.coroutines.Continuation

class UpdateTransform(
    private val transform: suspend (Preferences) -> Preferences,
    continuation: Continuation<*>?,
) : suspend (Preferences) -> Preferences {
    override suspend fun invoke(prefs: Preferences): Preferences = transform(prefs).toPreferences()
}
