// Stand-in for AppCompat's ActionMenuPresenter as minified: menu is the menu it presents, callback
// the presenter callback, isOverflowMenuShowing() whether its overflow popup is showing.
package app.menu

import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.view.menu.MenuPresenter

class ActionMenuPresenter(@JvmField val menu: MenuBuilder?, @JvmField var callback: MenuPresenter.Callback?) {
    @JvmField var overflowPopup: Any? = null

    fun isOverflowMenuShowing(): Boolean = overflowPopup != null
}
