// Stand-in for Firebase's heartbeat storage: markUsed(date) stores the last-used date under KEY and
// adds it to the set of dates used, in one edit of its JavaDataStorage.
package prefs

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import com.google.firebase.datastorage.JavaDataStorage
import com.google.firebase.datastorage.a_2

class PreferenceSync(private val storage: JavaDataStorage) {
    fun markUsed(date: String): Preferences = storage.editSync(a_2(this, date))

    companion object {
        @JvmField val KEY = stringPreferencesKey("last-used-date")
        @JvmField val USED_DATES = stringSetPreferencesKey("used-dates")

        @JvmStatic
        fun update(prefs: MutablePreferences, value: String) {
            prefs[USED_DATES] = prefs[USED_DATES].orEmpty() + value
        }
    }
}
