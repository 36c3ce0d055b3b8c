// Stand-in for the minified build of AppCompat's Toolbar (the real class has these fields private
// and needs AppCompat resources): menuView is its ActionMenuView (presenter its presenter),
// menuHost its MenuHostHelper (menuProviders the menu providers told to prepare the menu).
package app.menu

import app.fragment.FragmentMenuProvider
import java.util.concurrent.CopyOnWriteArrayList

class Toolbar {
    class MenuView {
        @JvmField var presenter: ActionMenuPresenter? = null
    }

    class MenuHost {
        @JvmField val menuProviders = CopyOnWriteArrayList<FragmentMenuProvider>()
    }

    @JvmField val menuView = MenuView()
    @JvmField val menuHost = MenuHost()
}
