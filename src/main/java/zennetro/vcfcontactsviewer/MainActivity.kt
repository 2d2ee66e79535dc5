/*
 * Hosts one fragment container and switches it between the main, file manager, list and
 * single-contact screens. It also loads an interstitial ad and inserts vCards into the device
 * contacts behind an animated popup. onCreate sets up insets, the popup, the ads SDK and the first
 * fragment, then starts a coroutine that waits for the consent helper to report ads ready before
 * the first ad load. Each ad dismissal clears the held ad and loads a new one. The insert methods
 * pass their work to showPopupWindow, which runs it once the popup appears and then swaps its
 * loading view for a done or error view before closing it.
 */
package zennetro.vcfcontactsviewer

import android.accounts.Account
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.MenuItem
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback

import zennetro.vcfcontactsviewer.exportLibrary.ContactOperations
import zennetro.vcfcontactsviewer.filesview.FileManagerFragment
import zennetro.vcfcontactsviewer.main.MainFragment
import zennetro.vcfcontactsviewer.other.ConsentHelper
import zennetro.vcfcontactsviewer.other.Extensions
import zennetro.vcfcontactsviewer.other.Extensions.px
import zennetro.vcfcontactsviewer.other.MyPopupWindow
import zennetro.vcfcontactsviewer.other.RateHelper
import zennetro.vcfcontactsviewer.other.Utils
import zennetro.vcfcontactsviewer.show.ShowFragment
import zennetro.vcfcontactsviewer.showcontact.ShowContactFragment

import ezvcard.VCard

import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class MainActivity : AppCompatActivity() {
    /**
     * Holds a loaded ad until it is dismissed; while it is non-null, loadInterstitialAd does not
     * fetch another.
     */
    var interstitialAd: InterstitialAd? = null
    private lateinit var popupWindow: MyPopupWindow
    private val consentHelper = ConsentHelper()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        Utils.applyAndroid15Insets(this)
        popupWindow = MyPopupWindow(this)
        MobileAds.initialize(this)
        // On recreation the fragment manager restores the current fragment and back stack, so
        // replacing here would throw that state away.
        if (savedInstanceState == null){
            openMainFragment()
        }
        consentHelper.requestConsentAndInitAds(this)
        RateHelper.init(this)


        // lifecycleScope cancels this collection when the activity is destroyed, and ads are only
        // requested after the consent flow emits true.
        lifecycleScope.launch {
            consentHelper.isAdsInitFlow.collectLatest {
                if (it){
                    loadInterstitialAd()
                }
            }
        }


    }


    fun loadInterstitialAd(){
        if (interstitialAd != null)return
        val adRequest = AdRequest.Builder().build()

        InterstitialAd.load(this, getString(R.string.interstitial), adRequest, object : InterstitialAdLoadCallback() {
            override fun onAdLoaded(ad: InterstitialAd) {
                super.onAdLoaded(ad)
                interstitialAd = ad
                interstitialAd?.setFullScreenContentCallback(object : FullScreenContentCallback(){
                    override fun onAdDismissedFullScreenContent() {
                        super.onAdDismissedFullScreenContent()
                        // Clearing first is required because loadInterstitialAd returns early
                        // while an ad is still held.
                        interstitialAd = null
                        loadInterstitialAd()
                    }
                })

            }
        })
    }

    /**
     * Not added to the back stack, so this is the root screen and Back from it leaves the
     * activity.
     */
    private fun openMainFragment(){
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainFragmentsContainer, MainFragment())
            .commit()
    }

    /**
     * Each of these screen switches is added to the back stack, so Back restores the screen that
     * was replaced.
     */
    fun openFileManagerFragment(){
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainFragmentsContainer, FileManagerFragment.newInstance())
            .addToBackStack(null)
            .commit()
    }

    fun openShowFragment(path: String){
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainFragmentsContainer, ShowFragment.getInstance(path))
            .addToBackStack(null)
            .commit()
    }

    fun openContactFragment(vCard: VCard){
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.mainFragmentsContainer, ShowContactFragment.getInstance(vCard))
            .addToBackStack(null)
            .commit()
    }

    /**
     * With no account, both name and type passed to ContactOperations are null.
     */
    fun showPopupAndInsert(vCard: VCard, account: Account? = null){
        showPopupWindow {
            val contOperations = ContactOperations(this, account?.name, account?.type)
            contOperations.insertContact(vCard)
        }
    }

    /**
     * The first card that throws sends control to the catch in showPopupWindow, so earlier cards
     * stay inserted and later ones are skipped.
     */
    fun showPopupAndInsertContacts(vCards: List<VCard>, account: Account?){
        val contOperations = ContactOperations(this, account?.name, account?.type)

        showPopupWindow {
            vCards.forEach { contOperations.insertContact(it) }
        }
    }
    /**
     * Any open popup is dismissed and a new one is built, so every insert starts from a fresh
     * loading view rather than a leftover done or error view.
     */
    private fun showPopupWindow(func: () -> Unit){
        if (popupWindow.isShowing){
            popupWindow.dismiss()
        }
        popupWindow = MyPopupWindow(this)
        popupWindow.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = View.inflate(this, R.layout.insertig_window_view, null)
        popupWindow.contentView = view
        popupWindow.animationStyle = R.style.PopupAnimationStyle
        // Runs the insert off the main thread, shows done or error, then closes the popup after a delay
        popupWindow.onAppearListener = {
            Extensions.runOnIO {
                try {
                    func()
                    Extensions.runOnUI {
                        view?.findViewById<LinearLayout>(R.id.insertLoadingCont)?.animate()
                            ?.alpha(0f)
                            ?.withEndAction {
                                view.findViewById<LinearLayout>(R.id.insertLoadingCont).visibility = View.GONE
                                view.findViewById<LinearLayout>(R.id.insertDoneCont).visibility = View.VISIBLE
                                view.findViewById<LinearLayout>(R.id.insertDoneCont).animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .start()
                            }
                            ?.setDuration(300)
                            ?.start()
                    }
                    // The sleep blocks the worker, not the UI, so the 300 ms fades can run while
                    // the done view stays up for about two seconds before dismissal.
                    Thread.sleep(2000)
                    Extensions.runOnUI {
                        it?.dismiss()
                    }
                }
                catch (e: Exception){
                    e.printStackTrace()
                    Extensions.runOnUI {
                        view?.findViewById<LinearLayout>(R.id.insertLoadingCont)?.animate()
                            ?.alpha(0f)
                            ?.withEndAction {
                                view.findViewById<LinearLayout>(R.id.insertLoadingCont).visibility = View.GONE
                                view.findViewById<LinearLayout>(R.id.insertErrorCont).visibility = View.VISIBLE
                                view.findViewById<LinearLayout>(R.id.insertErrorCont).animate()
                                    .alpha(1f)
                                    .setDuration(300)
                                    .start()
                            }
                            ?.setDuration(300)
                            ?.start()
                    }
                    // This matches the success path, so the error view also stays visible for
                    // about two seconds before the popup closes.
                    Thread.sleep(2000)
                    Extensions.runOnUI {
                        it?.dismiss()
                    }
                }

            }
        }
        // An UNSPECIFIED measure gives the content's natural height before it is shown, which the
        // y offset below needs.
        view?.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        Extensions.logData(view?.measuredHeight.toString())

        // With Gravity.BOTTOM, y is measured up from the bottom edge: a container of 1000 px,
        // 16.px of 48 and content of 200 give y = 1248.
        popupWindow.showAtLocation(findViewById<FrameLayout>(R.id.mainFragmentsContainer), Gravity.BOTTOM, 0, findViewById<FrameLayout>(R.id.mainFragmentsContainer).height + 16.px + (view?.measuredHeight ?: 0) )

    }

    fun showInterstitial(){
        // Does nothing until an ad has loaded, so callers can invoke it at any time.
        interstitialAd?.let {
            interstitialAd?.show(this)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar up arrow behaves like the back button. It is consumed here, so the fragment
        // that Back uncovers does not take it as its own and go back a second time.
        if (item.itemId == android.R.id.home) {
            // Routing through onBackPressed means the up arrow pops the same back stack entry that
            // the Back key would.
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

}
