// Stand-in for AppCompatDelegateImpl's action-menu part: window is the activity window,
// checkCloseActionMenu(menu) closes the action menu once, telling the window callback the panel
// closed.
package app.menu

import android.view.Window
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.menu.MenuBuilder

class ActionMenuDelegate(@JvmField val window: Window) {
    private var closingActionMenu = false

    fun checkCloseActionMenu(menu: MenuBuilder) {
        if (closingActionMenu) return
        closingActionMenu = true
        window.callback?.onPanelClosed(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR, menu)
        closingActionMenu = false
    }
}
