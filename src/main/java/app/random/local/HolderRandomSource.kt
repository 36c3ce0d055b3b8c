/*
 * RandomSource that returns the Random kept in a ThreadLocalHolder, cast on each call.
 */
package app.random.local

import app.threadlocal.ThreadLocalHolder
import java.util.Random

class HolderRandomSource : RandomSource() {
    @JvmField
    val holder = ThreadLocalHolder(1)

    override fun getRandom(): Random {
        return holder.get() as Random
    }
}
