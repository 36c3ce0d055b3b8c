// Stand-in for Firebase's heartbeat storage: KEY holds the last-used date, update(prefs, date) adds
// the date to the set of dates used.
package prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

class PreferenceSync {
    companion object {
        @JvmField val KEY = stringPreferencesKey("last-used-date")
        @JvmField val USED_DATES = stringSetPreferencesKey("used-dates")

        @JvmStatic
        fun update(prefs: MutablePreferences, value: String) {
            prefs[USED_DATES] = prefs[USED_DATES].orEmpty() + value
        }
    }
}
