// Stand-in for FragmentManager.LaunchedFragmentInfo: c is the requesting fragment's "who", d its
// request code.
package R

class B_2(@JvmField val c: String, @JvmField val d: Int)
