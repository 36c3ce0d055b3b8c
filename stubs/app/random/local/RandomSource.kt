// Stand-in for kotlin.random's internal AbstractPlatformRandom: a kotlin.random.Random drawing its
// numbers from the java.util.Random that getRandom() returns.
package app.random.local

import java.util.Random

abstract class RandomSource : kotlin.random.Random() {
    abstract fun getRandom(): Random

    // The top bitCount bits of a random int; 0 bits yield 0.
    override fun nextBits(bitCount: Int): Int = (getRandom().nextInt() ushr (32 - bitCount)) and (-bitCount shr 31)
}
