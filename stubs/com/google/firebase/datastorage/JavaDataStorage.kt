// Stand-in for Firebase's JavaDataStorage: a Preferences DataStore in the file called name (migrated from the
// SharedPreferences file of that name, reset to empty when corrupt); editing flags an edit in
// progress on this thread, dataStore is the DataStore.
package com.google.firebase.datastorage

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

class JavaDataStorage(context: Context, @JvmField val name: String) {
    @JvmField val editing = ThreadLocal<Boolean>()

    @Suppress("UNCHECKED_CAST")
    @JvmField val dataStore: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler { DataStorageFunction(this, 0).invoke(it) as Preferences },
        migrations = DataStorageFunction(this, 1).invoke(context) as List<DataMigration<Preferences>>,
        produceFile = { context.preferencesDataStoreFile(name) },
    )
}
