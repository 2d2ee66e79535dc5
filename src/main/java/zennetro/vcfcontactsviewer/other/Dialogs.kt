/*
 * Builds the app's AlertDialogs: a storage choice and an account choice for export, a choice
 * between two vCard resolutions, and a progress dialog that cannot be cancelled. Each builder
 * returns a dialog that has not been shown yet. A list choice reaches the caller as an index or an
 * enum through the passed callback, and Cancel only dismisses the dialog.
 */
package zennetro.vcfcontactsviewer.other

import android.accounts.Account
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar

import androidx.appcompat.app.AlertDialog

import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.other.Extensions.px

object Dialogs {

    fun getStorageTypeDialog(
        context: Context,
        onItemChoose: (position: Int)-> Unit
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.export_to))
            val options = arrayOf(
                context.getString(R.string.storage_phone),
                context.getString(R.string.storage_account)
            )
            // which is 0 for the phone option and 1 for the account option, following the order of
            // options.
            setItems(options) {_, which ->
                onItemChoose.invoke(which)
            }
            // A null listener on Cancel only dismisses the dialog.
            setNegativeButton(context.getString(R.string.cancel), null)
        }
        return dialog.create()
    }

    fun getAccountDialog (
        context: Context,
        accounts: Array<out Account>,
        onItemChoose: (position: Int)-> Unit
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.export_to))
            // Only accounts whose type contains "google" are listed; which indexes that list and is
            // mapped back to the account's index in the passed accounts array.
            val googleAccounts = accounts.withIndex().filter { it.value.type.contains("google") }
            // Example: for accounts [a of another type, b whose type contains google], only b is
            // listed, and tapping it gives which 0, reported as index 1.
            setItems(googleAccounts.map { it.value }.toTypedArray().mapToString()) { _, which ->
                onItemChoose.invoke(googleAccounts[which].index)
            }
            setNegativeButton(context.getString(R.string.cancel), null)
        }
        return dialog.create()
    }

    fun getVCardQualityDialog(
        context: Context,
        onItemChoose: (vCardType: ImportHelper.VCardGenType)-> Unit
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.type_of_vcard))
            val options = arrayOf(
                context.getString(R.string.low_res_vcard_desc),
                context.getString(R.string.high_res_vcard_desc)
            )
            // Index 0 maps to LOW_RES and 1 maps to HIGH_RES, matching the order of options; any
            // other index calls nothing.
            setItems(options) {_, which ->
                when (which) {
                    0 -> onItemChoose.invoke(ImportHelper.VCardGenType.LOW_RES)
                    1 -> onItemChoose.invoke(ImportHelper.VCardGenType.HIGH_RES)
                }
            }
            setNegativeButton(context.getString(R.string.cancel), null)
        }
        return dialog.create()
    }

    fun getLoadingDialog(
        context: Context
    ): AlertDialog {
        val dialog = AlertDialog.Builder(context).apply {
            setTitle(context.getString(R.string.importing_contacts))
            // A centered vertical column holding a 16.px spacer, a spinner, and another 16.px
            // spacer.
            setView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                addView(View(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        16.px
                    )
                })
                addView(ProgressBar(context))
                addView(View(context).apply {
                    layoutParams = ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        16.px
                    )
                })
            })
            // The back button and taps outside cannot close it, so the caller must dismiss it once
            // loading ends.
            setCancelable(false)
        }
        return dialog.create()
    }

    /**
     * Keeps positions aligned with the input, so a null account yields a null label at the same
     * index.
     */
    private fun Array<out Account?>.mapToString(): Array<String?> {
        val array = arrayOfNulls<String?>(this.size)
        this.forEachIndexed { index, account ->
            array[index] = account?.name
        }
        return array
    }

}
