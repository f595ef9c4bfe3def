package cache

/** A map that holds at most maxSize entries and drops the eldest one past that. */
class BoundedCache(private val maxSize: Int) : LinkedHashMap<Any, Any>(16, 0.75f, true) {
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Any, Any>?): Boolean = size > maxSize
}
