package com.google.firebase.datastorage

import android.content.Context
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.emptyPreferences
import prefs.PreferenceSync

/**
 * One function object whose behavior depends on c: modes 0 and 1 need a JavaDataStorage in d, mode
 * 2 a String.
 */
class a_2 : (Any?) -> Any? {
    private val c: Int
    private val d: Any

    constructor(storage: JavaDataStorage, index: Int) {
        c = index
        d = storage
    }

    /**
     * This constructor always selects mode 2.
     */
    constructor(owner: PreferenceSync, d: String) {
        c = 2
        this.d = d
    }

    override fun invoke(o: Any?): Any? {
        when (c) {
            0 -> {
                // The class name, storage name and process id are read but not used.
                JavaDataStorage::class.simpleName
                (d as JavaDataStorage).a
                android.os.Process.myPid()
                // Mode 0 always yields empty preferences.
                return emptyPreferences()
            }
            1 -> {
                // o must be a Context, or the cast throws.
                val context = o as Context
                val sharedPreferencesName = (d as JavaDataStorage).a
                // Migrates the SharedPreferences file named by storage.a into the DataStore.
                return listOf(SharedPreferencesMigration(context, sharedPreferencesName))
            }
            else -> {
                val prefs = o as MutablePreferences
                val value = d as String
                // The key is written before update sees the preferences.
                prefs[PreferenceSync.KEY] = value
                PreferenceSync.update(prefs, value)
                return null
            }
        }
    }
}
