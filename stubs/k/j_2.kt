// Stand-in for AppCompat's ActionMenuPresenter as minified: e is the menu it presents, g the
// presenter callback, j() whether its overflow popup is showing.
package k

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter

class j_2(@JvmField val e: MenuBuilder?, @JvmField var g: MenuPresenter.Callback?) {
    @JvmField var overflowPopup: Any? = null

    fun j(): Boolean = overflowPopup != null
}
