// Stand-in for FragmentManager's MenuProvider as minified: a is the manager it prepares menus for.
package R

class x_2(@JvmField val a: E_2)
