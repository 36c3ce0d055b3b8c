// Stand-in for Firebase components' LazySet: sources wait in pending until values is set; later
// sources are resolved as they arrive (MultiTask kind 12).
package app.dispatch2

import app.inject.ValueSource

class LazyCollection {
    @JvmField val pending = HashSet<ValueSource>()
    @Volatile @JvmField var values: MutableSet<Any?>? = null
}
