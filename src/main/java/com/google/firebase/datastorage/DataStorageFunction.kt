package com.google.firebase.datastorage

import android.content.Context
import androidx.datastore.preferences.SharedPreferencesMigration
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.emptyPreferences
import prefs.PreferenceSync

/**
 * One function object whose behavior depends on mode: modes 0 and 1 need a JavaDataStorage in value,
 * mode 2 a String.
 */
class DataStorageFunction : (Any?) -> Any? {
    private val mode: Int
    private val value: Any

    constructor(storage: JavaDataStorage, mode: Int) {
        this.mode = mode
        value = storage
    }

    /**
     * This constructor always selects mode 2.
     */
    constructor(owner: PreferenceSync, value: String) {
        mode = 2
        this.value = value
    }

    override fun invoke(o: Any?): Any? {
        when (mode) {
            0 -> {
                // The class name, storage name and process id are read but not used.
                JavaDataStorage::class.simpleName
                (value as JavaDataStorage).name
                android.os.Process.myPid()
                // Mode 0 always yields empty preferences.
                return emptyPreferences()
            }
            1 -> {
                // o must be a Context, or the cast throws.
                val context = o as Context
                val sharedPreferencesName = (value as JavaDataStorage).name
                // Migrates the SharedPreferences file named by the storage's name into the DataStore.
                return listOf(SharedPreferencesMigration(context, sharedPreferencesName))
            }
            else -> {
                val prefs = o as MutablePreferences
                val text = value as String
                // The key is written before update sees the preferences.
                prefs[PreferenceSync.KEY] = text
                PreferenceSync.update(prefs, text)
                return null
            }
        }
    }
}
