// Stand-in for Firebase's JavaDataStorage: a Preferences DataStore named a (migrated from the
// SharedPreferences file of that name, reset to empty when corrupt); b flags an edit in progress
// on this thread, c is the DataStore.
package com.google.firebase.datastorage

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStoreFile

class JavaDataStorage(context: Context, @JvmField val a: String) {
    @JvmField val b = ThreadLocal<Boolean>()

    @Suppress("UNCHECKED_CAST")
    @JvmField val c: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler { a_2(this, 0).invoke(it) as Preferences },
        migrations = a_2(this, 1).invoke(context) as List<DataMigration<Preferences>>,
        produceFile = { context.preferencesDataStoreFile(a) },
    )
}
