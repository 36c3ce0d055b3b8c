package br.com.alvolio.entrega

// Drops the eldest entry once more than 32 entries are held.
internal class LongKeyListCache(initialCapacity: Int, loadFactor: Float, accessOrder: Boolean) :
    LinkedHashMap<Long, List<Pair<String, Int>>>(initialCapacity, loadFactor, accessOrder) {
    /**
     * When accessOrder is true the eldest is the least recently used entry, otherwise the first
     * inserted.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Long, List<Pair<String, Int>>>): Boolean =
        size > 32
}
