/*
 * Extends PopupWindow so that any function set in onAppearListener runs right after showAtLocation
 * has shown the popup, and receives the popup itself.
 */
package zennetro.vcfcontactsviewer.other

import android.content.Context
import android.view.View
import android.widget.PopupWindow

class MyPopupWindow(context: Context) : PopupWindow(context) {

    var onAppearListener: ((PopupWindow) -> Unit)? = null

    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        super.showAtLocation(parent, gravity, x, y)
        onAppearListener?.invoke(this)
    }

}
