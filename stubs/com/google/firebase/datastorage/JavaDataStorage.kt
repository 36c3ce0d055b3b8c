// Stand-in for Firebase's JavaDataStorage: a Preferences DataStore named a (migrated from the
// SharedPreferences file of that name, reset to empty when corrupt) with blocking calls for Java;
// b flags an edit in progress on this thread, c is the DataStore.
package com.google.firebase.datastorage

import android.content.Context
import androidx.datastore.core.DataMigration
import androidx.datastore.core.DataStore
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.runBlocking

class JavaDataStorage(context: Context, @JvmField val a: String) {
    @JvmField val b = ThreadLocal<Boolean>()

    @Suppress("UNCHECKED_CAST")
    @JvmField val c: DataStore<Preferences> = PreferenceDataStoreFactory.create(
        corruptionHandler = ReplaceFileCorruptionHandler { a_2(this, 0).invoke(it) as Preferences },
        migrations = a_2(this, 1).invoke(context) as List<DataMigration<Preferences>>,
        produceFile = { context.preferencesDataStoreFile(a) },
    )

    fun editSync(transform: (MutablePreferences) -> Any?): Preferences = runBlocking(block = c_2(this, transform))

    fun getAllSync(): Map<Preferences.Key<*>, Any> = runBlocking(block = d_2(this))

    fun <T> getSync(key: Preferences.Key<T>, defaultValue: T): T = runBlocking(block = e(this, key, defaultValue))

    fun <T> putSync(key: Preferences.Key<T>, value: T): Preferences = runBlocking { c.edit(f_2(key, value)) }
}
