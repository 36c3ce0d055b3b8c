// Stand-in for the minified build of AppCompat's Toolbar (the real class has these fields private
// and needs AppCompat resources): c is its ActionMenuView (v its presenter), I its MenuHostHelper
// (e_2 the menu providers told to prepare the menu).
package k

import R.x_2
import java.util.concurrent.CopyOnWriteArrayList

class Toolbar {
    class MenuView {
        @JvmField var v: j_2? = null
    }

    class MenuHost {
        @JvmField val e_2 = CopyOnWriteArrayList<x_2>()
    }

    @JvmField val c = MenuView()
    @JvmField val I = MenuHost()
}
