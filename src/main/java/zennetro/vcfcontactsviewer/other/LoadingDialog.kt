/*
 * Keeps one inflated view and one builder for a non-cancelable dialog, creating a new AlertDialog
 * on each show and dropping it on hide.
 */
package zennetro.vcfcontactsviewer.other

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import zennetro.vcfcontactsviewer.R

//                                                                         CLASS
class LoadingDialog(context: Context) {

    //VARIABLES
    private var alertDialog: AlertDialog? = null
    private val view: View = View.inflate(context, R.layout.loading_dialog_view, null)
    private val builder: AlertDialog.Builder = AlertDialog.Builder(context, R.style.ProgressDialogStyle)
        .setView(view)
        .setCancelable(false)

    fun setText(text: String) {
        // Writes to the shared view, so the text applies whether it is set before or after show.
        view.findViewById<TextView>(R.id.ldText).text = text
    }

    fun show() {
        // Each show builds a fresh dialog from the same builder, so the view leaves the last one.
        (view.parent as? ViewGroup)?.removeView(view)
        alertDialog = builder.create()
        alertDialog?.show()
    }

    fun hide() {
        alertDialog?.dismiss()
        // Clearing the reference makes a second hide do nothing.
        alertDialog = null
    }

}
