// Stand-in for the minified FragmentManager parts BridgeMessageHandler touches: launchedFragments
// the queue of launched permission requests, store the fragment store (findByWho(who) finds a
// fragment), prepareOptionsMenu() prepares the options menu, telling whether any stored fragment
// could contribute to it.
package app.fragment

import java.util.ArrayDeque

class FragmentManagerState {
    class Store {
        @JvmField val fragments = LinkedHashMap<String, Any>()

        fun findByWho(who: String): Any? = fragments[who]
    }

    @JvmField val launchedFragments = ArrayDeque<LaunchedFragmentInfo>()
    @JvmField val store = Store()

    fun prepareOptionsMenu(): Boolean = store.fragments.isNotEmpty()
}
