// Stand-in for AppCompatDelegateImpl's action-menu part: n is the activity window, p(menu) closes the
// action menu once (checkCloseActionMenu), telling the window callback the panel closed.
package g

import android.view.Window
import androidx.appcompat.view.menu.MenuBuilder

class y_2(@JvmField val n: Window) {
    private var closingActionMenu = false

    fun p(menu: MenuBuilder) {
        if (closingActionMenu) return
        closingActionMenu = true
        n.callback?.onPanelClosed(108, menu)
        closingActionMenu = false
    }
}
