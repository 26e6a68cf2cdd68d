/*
 * Asks the User Messaging Platform for the user's consent status and, when a consent form is
 * available, loads it and shows it while consent is still required. checkConsent starts the chain.
 * loadForm calls itself again after each dismissal, so the form keeps reappearing until the status
 * is no longer REQUIRED. The last loaded form is kept in consentForm.
 */
package com.sollavo.v2.utils

import android.app.Activity
import com.google.android.ump.ConsentDebugSettings
import com.google.android.ump.ConsentForm
import com.google.android.ump.ConsentInformation
import com.google.android.ump.ConsentRequestParameters
import com.google.android.ump.UserMessagingPlatform
import com.sollavo.core.utils.Logger

class ConsentUtils(private val context: Activity) {
    private val consentInformation = UserMessagingPlatform.getConsentInformation(context)
    private var consentForm: ConsentForm? = null

    fun checkConsent() {
        // Debug geography and the test device id are set on every request, and the parameters
        // carry them into each consent info update.
        val debugSettings = ConsentDebugSettings.Builder(context)
            .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
            .addTestDeviceHashedId("F0711241C564319F4D6F7CEDB0C3C582")
            .build()

        val params = ConsentRequestParameters.Builder()
            .setTagForUnderAgeOfConsent(false)
            .setConsentDebugSettings(debugSettings)
            .build()

        // A successful update only leads to loading when a form is available, and a failure is
        // only logged, so the caller gets no result either way.
        consentInformation.requestConsentInfoUpdate(
            context,
            params,
            {
                if (consentInformation.isConsentFormAvailable) {
                    loadForm()
                }
            },
            {
                Logger.logD("Error happened")
            })
    }

    private fun loadForm() {
        UserMessagingPlatform.loadConsentForm(context, {
            consentForm = it
            // The form is shown only while the status is REQUIRED. Once a dismissal changes the
            // status, the next loadForm stores the form without showing it, which ends the loop.
            if (consentInformation.consentStatus == ConsentInformation.ConsentStatus.REQUIRED) {
                // Reload the form once the shown one is dismissed
                it.show(context) {
                    loadForm()
                }
            }
        }, {
            Logger.logD("Error happened")
        })
    }
}
