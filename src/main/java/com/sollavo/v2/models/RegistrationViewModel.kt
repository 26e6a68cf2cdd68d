/*
 * Exposes registration state to the UI as LiveData and hands all real work to
 * RegistrationRepository. Some streams (registration result, user error, image) are the
 * repository's own LiveData, passed through unchanged. Others are private MutableLiveData that
 * this class fills from repository return values. Those setters use value, so their methods must
 * run on the main thread. The class extends no lifecycle ViewModel, so its owner has to call
 * destroy itself, which forwards to the repository.
 */
package com.sollavo.v2.models

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.sollavo.v2.presenters.repository.RegistrationRepository
import com.sollavo.v2.presenters.repository.RegistrationRepository.EmailType
import com.sollavo.v2.presenters.repository.RegistrationRepository.LoginType
import com.sollavo.v2.presenters.repository.RegistrationRepository.ValidationResponse

class RegistrationViewModel(private val registrationRepository: RegistrationRepository) {
    /**
     * Backing streams are written only inside this class; the public getters below expose them
     * read-only.
     */
    private val _permissionLiveData: MutableLiveData<Boolean> = MutableLiveData()
    private val _socialVisibilityLiveData: MutableLiveData<Map<LoginType, Boolean>> = MutableLiveData()
    private val _validationLiveData: MutableLiveData<Map<ValidationResponse, String>> = MutableLiveData()
    private val _skipLiveData: MutableLiveData<Boolean> = MutableLiveData()
    private val _emailTypeLiveData: MutableLiveData<EmailType> = MutableLiveData()

    val skipLiveData: LiveData<Boolean>
        get() = _skipLiveData

    val registrationLiveData: LiveData<Boolean>
        get() = registrationRepository.registrationLiveData

    val socialVisibilityLiveData: LiveData<Map<LoginType, Boolean>>
        get() = _socialVisibilityLiveData

    val validationLiveData: LiveData<Map<ValidationResponse, String>>
        get() = _validationLiveData

    val errorUserLiveData: LiveData<String>
        get() = registrationRepository.errorUserLiveData

    val permissionLiveData: LiveData<Boolean>
        get() = _permissionLiveData

    val emailTypeLiveData: LiveData<EmailType>
        get() = _emailTypeLiveData

    /**
     * Returns the repository's holder directly, so observers see every bitmap the repository
     * publishes.
     */
    fun imageLiveData(): LiveData<Bitmap> = registrationRepository.imagePathHolder

    fun setupSocialNetworks(context: Context) {
        registrationRepository.setupSocialNetworks(context)
    }

    fun handleFacebookClick(activity: Activity) {
        registrationRepository.handleFacebookClick(activity)
    }

    fun makeEmailAuthorization() {
        registrationRepository.makeEmailAuthorization()
    }

    fun handleTwitterClick(activity: Activity) {
        registrationRepository.handleTwitterClick(activity)
    }

    /**
     * Null whenever the repository has no Google sign-in client, so callers must check before
     * launching it.
     */
    val googleIntent: Intent?
        get() = registrationRepository.mGoogleSignInClient?.signInIntent

    /**
     * Must be called from the host's result callback; the repository decides what each request
     * code means.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        registrationRepository.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The flag goes to the repository first, then is mirrored locally, so observers always receive
     * exactly the value passed in.
     */
    fun setSkipAvailable(isAvailable: Boolean) {
        registrationRepository.setSkipAvailalbe(isAvailable)
        _skipLiveData.value = isAvailable
    }

    fun changeEmailType(newType: EmailType) {
            // The emitted type is whatever the repository returns, which need not equal newType.
            _emailTypeLiveData.value = registrationRepository.setEmailLoginTypeChanged(newType)
    }

    fun checkForReadPermission() {
        _permissionLiveData.value = registrationRepository.checkForReadPermission()
    }

    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray) {
        // Permission state comes from the repository's reading of requestCode and grantResults,
        // replacing any earlier check result.
        _permissionLiveData.value = registrationRepository.handlePermissionsResult(requestCode, grantResults)
    }
    fun checkForButtonsVisibility() {
        _socialVisibilityLiveData.value = registrationRepository.checkForButtonsVisibility()
    }

    fun makeValidation(
        name: String,
        seName: String,
        email: String,
        password: String,
        repeatPassword: String
    ) {
        // The emitted map pairs validation outcomes with message strings, all produced by the
        // repository; this class adds no checks of its own.
        _validationLiveData.value =
            registrationRepository.makeValidation(name, seName, email, password, repeatPassword)
    }

    fun destroy() {
        registrationRepository.destroy()
    }
}
