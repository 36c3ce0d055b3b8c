// Stand-in for the minified ThreadLocal subclass of kotlin.random (FallbackThreadLocalRandom's
// implStorage): each thread gets its own java.util.Random.
package app.threadlocal

import java.util.Random

class ThreadLocalHolder(@JvmField val kind: Int) : ThreadLocal<Any>() {
    override fun initialValue(): Any = Random()
}
