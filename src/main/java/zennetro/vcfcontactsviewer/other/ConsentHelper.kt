/*
 * Requests the user's ad consent status, shows a consent form when one is required, and
 * initializes the mobile ads SDK once consent allows ad requests. Three paths can reach
 * initMobileAds: right after the status update, after the form closes, and after a failed update.
 * An atomic flag lets only the first of them proceed, and a StateFlow reports the finished setup
 * to observers.
 */
package zennetro.vcfcontactsviewer.other

import android.app.Activity
import android.content.Context
import android.util.Log

import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope

import com.google.android.gms.ads.MobileAds
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ConsentHelper {
    /**
     * Null until requestConsentAndInitAds runs, so canShowAds returns false before then.
     */
    private var consentInfo: ConsentInformation? = null
    private val isAdsInitialized = AtomicBoolean(false)
    private val _isAdsInitFlow = MutableStateFlow(false)
    /**
     * Read-only view of the flag, which turns true once and is never set back to false.
     */
    val isAdsInitFlow: StateFlow<Boolean> = _isAdsInitFlow

    fun requestConsentAndInitAds(context: Activity) {
        consentInfo = UserMessagingPlatform.getConsentInformation(context)
        consentInfo?.requestConsentInfoUpdate(
            context,
            ConsentRequestParameters.Builder().build(),
            {
                UserMessagingPlatform.loadAndShowConsentFormIfRequired(context) { loadAndShowError ->
                    if (loadAndShowError != null) {
                        Log.w(
                            "tdiv_", String.format(
                                "%s: %s",
                                loadAndShowError.errorCode,
                                loadAndShowError.message
                            )
                        )
                    }
                    if (canShowAds()) {
                        initMobileAds(context)
                    }
                }
                // This check does not wait for the form, so when stored consent already allows
                // ads, the SDK starts before the form callback runs.
                if (canShowAds()) {
                    initMobileAds(context)
                }
            }
        ) { requestConsentError ->
            Log.w(
                "tdiv_", String.format(
                    "%s: %s",
                    requestConsentError.errorCode,
                    requestConsentError.message
                )
            )
            // Consent stored in an earlier session may still allow ads.
            if (canShowAds()) {
                initMobileAds(context)
            }
        }
    }

    private fun initMobileAds(context: Context) {
        // getAndSet returns the previous value, so a second call from any of the three paths
        // returns here.
        if (isAdsInitialized.getAndSet(true)) {
            return
        }
        MobileAds.initialize(context)
        // Emitted on the process-wide lifecycle scope, so the update does not depend on the
        // Activity staying alive.
        ProcessLifecycleOwner.get().lifecycleScope.launch {
            _isAdsInitFlow.emit(true)
        }
    }

    fun canShowAds(): Boolean {
        return consentInfo?.canRequestAds() == true
    }
}
