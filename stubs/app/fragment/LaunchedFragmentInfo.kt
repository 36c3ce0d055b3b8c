// Stand-in for FragmentManager.LaunchedFragmentInfo: who is the requesting fragment's "who",
// requestCode its request code.
package app.fragment

class LaunchedFragmentInfo(@JvmField val who: String, @JvmField val requestCode: Int)
