/*
 * Shows one vCard contact as a detail screen and lets the user dial, message, mail, open or copy
 * its fields, share it as text, or export it to the device contacts. The contact is handed over
 * through a companion field set by getInstance. onViewCreated reads it to fill a phone list and a
 * shared "other" container in a fixed order, then decides whether that container is shown. The
 * photo is decoded off the main thread and posted back. Export runs through a chain of permission
 * requests and dialogs that resumes in onRequestPermissionsResult.
 */
package zennetro.vcfcontactsviewer.showcontact

import android.Manifest
import android.accounts.AccountManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.telephony.PhoneNumberUtils
import android.transition.Fade
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import zennetro.vcfcontactsviewer.R
import zennetro.vcfcontactsviewer.other.Dialogs
import zennetro.vcfcontactsviewer.other.Extensions.decodeBytes
import zennetro.vcfcontactsviewer.other.Extensions.makeToast
import zennetro.vcfcontactsviewer.other.Extensions.runOnIO
import zennetro.vcfcontactsviewer.other.Extensions.runOnUI
import zennetro.vcfcontactsviewer.other.Extensions.toMainActivity
import zennetro.vcfcontactsviewer.show.CircularImageView
import ezvcard.VCard
import java.text.SimpleDateFormat
import java.util.Locale

class ShowContactFragment : Fragment() {

    companion object {

        /**
         * Shared by every instance of this fragment and set only by getInstance, so the last
         * contact passed in is the one any instance shows.
         */
        private var vCard: VCard? = null

        /**
         * The contact must go through here rather than the constructor; a fragment created any
         * other way finds vCard unset or holding an earlier contact.
         */
        fun getInstance(contact: VCard): ShowContactFragment {
            vCard = contact
            return ShowContactFragment().apply {
                enterTransition = Fade(Fade.IN)
                exitTransition = Fade(Fade.OUT)
            }
        }

    }

    /**
     * Request code matched in onRequestPermissionsResult to resume the export flow after
     * WRITE_CONTACTS is granted.
     */
    private val writeContactsReqCode = 1717

    /**
     * Formats birthdays as day.month.year, so 5 March 1990 shows as 05.03.1990.
     */
    private val dateFormatter = SimpleDateFormat("dd.MM.yyyy", Locale.getDefault())
    /**
     * Request code matched in onRequestPermissionsResult to open the account picker after
     * GET_ACCOUNTS is granted.
     */
    private val getAccountsReqCode = 7171

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_show_contact, container, false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Opts this fragment into options-menu callbacks.
        setHasOptionsMenu(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // With no contact set, nothing is filled in and neither the back nor the more button gets
        // a listener.
        if (vCard == null) return
        loadImage()
        initTopBar()
        // The email, site, birthday, note and address steps all append to scOtherContainer in this
        // order, so checkOtherAndShow has to run after them to count their rows.
        initTels()
        initEmail()
        initSite()
        initBirthday()
        initNotes()
        initAddress()
        checkOtherAndShow()

        view.findViewById<ImageButton>(R.id.scButtonBack).setOnClickListener {
            activity?.onBackPressed()
        }

        view.findViewById<ImageButton>(R.id.scButtonMore).setOnClickListener {
            showOptionsMenu(it)
        }

    }

    private fun initTels() {
        // Each non-blank number gets its own inflated row in scTelContainer, and blank numbers add
        // nothing.
        vCard!!.telephoneNumbers.forEach { phone ->
            if (phone.text.isNullOrBlank()) return@forEach
            val view = View.inflate(context, R.layout.contact_tel_item, null)
            // Only the displayed text is formatted; dialing, messaging and copying all use the raw
            // stored number.
            view.findViewById<TextView>(R.id.scTelNumber).text = PhoneNumberUtils.formatNumber(phone.text)
            if (phone.types != null && phone.types.isNotEmpty()) {
                try {
                    // Only the first type is shown, so a number typed both work and voice shows
                    // just one label; any failure leaves the label empty.
                    view.findViewById<TextView>(R.id.scTelNumberType).text = phone.types.first().value
                } catch (e: Exception) {
                    e.printStackTrace()
                    view.findViewById<TextView>(R.id.scTelNumberType).text = ""
                }
            } else {
                view.findViewById<TextView>(R.id.scTelNumberType).text = ""
            }

            view.setOnClickListener {
                startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phone.text, null))
                )
            }

            view.findViewById<ImageView>(R.id.scTelMessage).setOnClickListener {
                // Guarded because a device may have no app for the sms scheme, in which case a
                // toast is shown instead of crashing.
                try {
                    startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", phone.text, null))
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    (context ?: return@setOnClickListener).makeToast(getString(R.string.error_sms_intent))
                }
            }

            view.setOnLongClickListener(getOnLongClick(phone.text))

            // Uses the fragment's view, not the row named view in this lambda; if the fragment
            // view is gone the row is dropped.
            this.view?.findViewById<LinearLayout>(R.id.scTelContainer)?.addView(view)
        }
    }

    // Reveal the other-info container once it holds more than one child
    private fun checkOtherAndShow() {
        // A missing container counts as 0, which keeps it hidden.
        val count = view?.findViewById<LinearLayout>(R.id.scOtherContainer)?.childCount ?: 0
        if (count > 1) {
            if (view?.findViewById<LinearLayout>(R.id.scOtherContainer)?.isVisible == false) {
                view?.findViewById<LinearLayout>(R.id.scOtherContainer)?.isVisible = true
            }
        }
    }

    private fun initSite() {
        // Blank URLs are skipped; each remaining one becomes a tappable row with a globe icon.
        vCard!!.urls?.forEach { url ->
            if (url.value.isNullOrBlank()) return@forEach
            view?.findViewById<LinearLayout>(R.id.scOtherContainer)?.addView(
                inflateOtherView()?.apply {
                    findViewById<TextView>(R.id.scOtherTitle).text = url.value
                    findViewById<ImageView>(R.id.scOtherImage).setImageResource(R.drawable.ic_earth)
                    setOnClickListener {
                        // A site stored without a scheme is opened as http, which browsers handle.
                        val uri = Uri.parse(url.value)
                        startActivity(
                            Intent(Intent.ACTION_VIEW, if (uri.scheme == null) Uri.parse("http://" + url.value) else uri)
                        )
                    }
                    setOnLongClickListener(getOnLongClick(url.value))
                }
            )
        }
    }

    private fun initNotes() {
        // Notes only get a copy action on long press, with no tap action.
        vCard!!.notes?.forEach { note ->
            if (note.value.isNullOrBlank()) return@forEach
            view?.findViewById<LinearLayout>(R.id.scOtherContainer)?.addView(
                inflateOtherView()?.apply {
                    findViewById<TextView>(R.id.scOtherTitle).text = note.value
                    findViewById<ImageView>(R.id.scOtherImage).setImageResource(R.drawable.ic_note)
                    setOnLongClickListener(getOnLongClick(note.value))
                }
            )
        }
    }

    private fun initEmail() {
        vCard!!.emails?.forEach { email ->
            if (email.value.isNullOrBlank()) return@forEach
            view?.findViewById<LinearLayout>(R.id.scOtherContainer)?.addView(
                inflateOtherView()?.apply {
                    findViewById<TextView>(R.id.scOtherTitle).text = email.value
                    findViewById<ImageView>(R.id.scOtherImage).setImageResource(R.drawable.ic_mail)
                    // ACTION_SENDTO with a mailto URI limits the chooser to mail apps and fills in
                    // the recipient.
                    setOnClickListener {
                        startActivity(
                            Intent(Intent.ACTION_SENDTO).apply {
                                data = Uri.fromParts("mailto", email.value, null)
                            }
                        )
                    }
                    setOnLongClickListener(getOnLongClick(email.value))
                }
            )
        }
    }

    private fun initBirthday() {
        // A birthday property that holds no date value is skipped, so the formatter never gets
        // null.
        if (vCard!!.birthday == null) return
        if (vCard!!.birthday.date == null) return
        inflateOtherView()?.also { view ->
            val date = dateFormatter.format(vCard!!.birthday.date)
            view.findViewById<TextView>(R.id.scOtherTitle).text = date
            view.findViewById<ImageView>(R.id.scOtherImage).setImageResource(R.drawable.ic_bd)

            view.setOnLongClickListener(getOnLongClick(date))

            this.view?.findViewById<LinearLayout>(R.id.scOtherContainer)?.addView(view)
        }
    }

    /**
     * Only the extended address part is displayed and copied; an address whose extended part is
     * null adds no row even if its other parts are set.
     */
    private fun initAddress() {
        vCard!!.addresses?.forEach { address ->
            if (address.extendedAddress == null) return@forEach
            inflateOtherView()?.also { view ->
                view.findViewById<TextView>(R.id.scOtherTitle).text = address.extendedAddress
                view.findViewById<ImageView>(R.id.scOtherImage).setImageResource(R.drawable.ic_address)

                view.setOnLongClickListener(getOnLongClick(address.extendedAddress))

                this.view?.findViewById<LinearLayout>(R.id.scOtherContainer)?.addView(view)
            }
        }
    }

    private fun inflateOtherView(): View? {
        // Inflated with no parent, so each call returns a fresh row that the caller adds to the
        // container.
        return View.inflate(context, R.layout.contact_other_item, null)
    }

    private fun initTopBar() {
        (activity as? AppCompatActivity)?.supportActionBar?.hide()
        vCard?.also {
            // Takes the first available of formatted name, family name, given name and first phone
            // number, else "Undefined"; a card with only a given name and a phone shows the given
            // name.
            view?.findViewById<TextView>(R.id.scName)?.text = when {
                it.formattedName != null && it.formattedName.value != null -> it.formattedName.value
                it.structuredName != null &&
                        it.structuredName.family != null -> it.structuredName.family
                it.structuredName != null &&
                        it.structuredName.given != null -> it.structuredName.given
                it.telephoneNumbers != null &&
                        it.telephoneNumbers.isNotEmpty() &&
                        it.telephoneNumbers.firstOrNull() != null -> it.telephoneNumbers.first().text
                else -> "Undefined"
            }
        }
    }

    private fun loadImage() {
        // Decoding runs off the main thread, and every view change is posted back with runOnUI.
        runOnIO {
            vCard?.also {
                if (it.photos != null && it.photos.isNotEmpty()) {
                    var drawable: Drawable? = null
                    try {
                        drawable = decodeBytes(
                            requireContext().applicationContext,
                            it.photos.first { it.data != null }.data
                        )
                    } catch (e: Exception) {
                        e.printStackTrace()
                        runOnUI {
                            view?.findViewById<CircularImageView>(R.id.scImage)?.also { image ->
                                image.setImageResource(R.drawable.ic_contact_large)
                                image.scaleType = ImageView.ScaleType.CENTER_CROP
                            }
                        }
                    } finally {
                        // Runs on success and failure alike, but only sets an image when decoding
                        // produced one, so the placeholder set on failure stays.
                        runOnUI {
                            if (drawable != null) {
                                view?.findViewById<CircularImageView>(R.id.scImage)?.also { image ->
                                    image.setImageDrawable(drawable)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    private fun showOptionsMenu(view: View) {
        PopupMenu(view.context, view).also { menu ->
            menu.menu.add(Menu.NONE, 773, Menu.NONE, getString(R.string.share))
            menu.menu.add(Menu.NONE, 777, Menu.NONE, getString(R.string.export_to_contacts))
            menu.setOnMenuItemClickListener {

                if (it.itemId == 777) {
                    // Export needs WRITE_CONTACTS; if it is missing the request is made and the
                    // flow continues in onRequestPermissionsResult.
                    if (ContextCompat.checkSelfPermission(
                            requireContext(),
                            Manifest.permission.WRITE_CONTACTS
                        ) != PackageManager.PERMISSION_GRANTED
                    ) {
                        requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS), writeContactsReqCode)
                    } else {
                        showStorageDialog()
                    }
                }

                if (it.itemId == 773) {
                    // Builds the name first, then each phone with its label, then each email with
                    // its label, all appended into one plain-text string.
                    val text = StringBuilder()
                        .append("${getString(R.string.share_name)} ")
                        .append(vCard?.formattedName?.value ?: "Undefined")
                    vCard?.also {
                        it.telephoneNumbers?.forEach { phone ->
                            text.append(getString(R.string.share_number))
                            text.append(" ")
                            text.append(phone.text)
                        }
                    }
                    vCard?.emails?.also { emails ->
                        if (emails.isNotEmpty()) {
                            emails.forEach { email ->
                                text.append(getString(R.string.share_email))
                                text.append(" ")
                                text.append(email.value)
                            }
                        }
                    }
                    val sendIntent: Intent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_TEXT, text.toString())
                        type = "text/plain"
                    }
                    startActivity(sendIntent)
                }

                // Returns true for every item, marking the click handled.
                return@setOnMenuItemClickListener true
            }
        }.show()
    }

    private fun showStorageDialog() {
        Dialogs.getStorageTypeDialog(requireContext()) { which ->
            if (which == 0) activity?.toMainActivity()?.showPopupAndInsert(vCard!!)
            if (which == 1) {
                if (ContextCompat.checkSelfPermission(
                        requireContext(),
                        Manifest.permission.GET_ACCOUNTS
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    showAccountsDialog()
                } else {
                    requestPermissions(arrayOf(Manifest.permission.GET_ACCOUNTS), getAccountsReqCode)
                }
            }
        }.show()
    }

    private fun getOnLongClick(data: String): View.OnLongClickListener {
        return View.OnLongClickListener {
            // The clip label is the current time in milliseconds; the copied text is exactly the
            // passed value, such as the unformatted phone number.
            ContextCompat.getSystemService(it.context, ClipboardManager::class.java)?.setPrimaryClip(
                ClipData.newPlainText(System.currentTimeMillis().toString(), data)
            )
            (context ?: return@OnLongClickListener true).makeToast(getString(R.string.copied_to_clipboard))
            // Returning true consumes the long press, so the row's tap action does not also fire.
            return@OnLongClickListener true
        }
    }

    private fun showAccountsDialog() {
        AccountManager.get(requireContext()).accounts.apply {
            // which indexes the same accounts array the dialog was built from, captured here as
            // this.
            Dialogs.getAccountDialog(requireContext(), this) { which ->
                activity?.toMainActivity()?.showPopupAndInsert(vCard!!, this[which])
            }.show()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Each granted code resumes the step that asked for it; a denial or an empty result, as
        // after a cancelled request, leaves the flow stopped with no message.
        if (requestCode == writeContactsReqCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showStorageDialog()
            }
        }
        if (requestCode == getAccountsReqCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showAccountsDialog()
            }
        }
    }

}
