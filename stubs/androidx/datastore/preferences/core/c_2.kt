// Stand-in for PreferenceDataStore's updateData step: runs the caller's transform and keeps an
// immutable snapshot of what it returns.
package androidx.datastore.preferences.core

import kotlin.coroutines.Continuation

class c_2(
    private val transform: suspend (Preferences) -> Preferences,
    continuation: Continuation<*>?,
) : suspend (Preferences) -> Preferences {
    override suspend fun invoke(prefs: Preferences): Preferences = transform(prefs).toPreferences()
}
