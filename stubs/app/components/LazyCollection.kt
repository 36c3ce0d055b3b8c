// Stand-in for Firebase components' LazySet: sources wait in pending until values is set; later
// sources are resolved as they arrive (MultiTask kind 12).
package app.components

import com.google.firebase.inject.Provider

class LazyCollection {
    @JvmField val pending = HashSet<Provider<*>>()
    @Volatile @JvmField var values: MutableSet<Any?>? = null
}
