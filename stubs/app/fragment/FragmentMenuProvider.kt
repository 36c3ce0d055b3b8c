// Stand-in for FragmentManager's MenuProvider as minified: manager is the manager it prepares menus
// for.
package app.fragment

class FragmentMenuProvider(@JvmField val manager: FragmentManagerState)
