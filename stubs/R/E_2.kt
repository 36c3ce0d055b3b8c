// Stand-in for the minified FragmentManager parts BridgeMessageHandler touches: C the queue of
// launched permission requests, c the fragment store (c(who) finds a fragment), s() prepares the
// options menu, telling whether any stored fragment could contribute to it.
package R

import java.util.ArrayDeque

class E_2 {
    class Store {
        @JvmField val fragments = LinkedHashMap<String, Any>()

        fun c(who: String): Any? = fragments[who]
    }

    @JvmField val C = ArrayDeque<B_2>()
    @JvmField val c = Store()

    fun s(): Boolean = c.fragments.isNotEmpty()
}
