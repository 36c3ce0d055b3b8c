/*
 * RandomSource that returns the calling thread's ThreadLocalRandom on every getRandom call.
 */
package app.random.current

import app.random.local.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

class CurrentRandomSource : RandomSource() {
    override fun getRandom(): Random {
        return ThreadLocalRandom.current()
    }
}
