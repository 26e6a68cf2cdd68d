/*
 * Receives the result of a profile image upload. On success, the response body is used as the
 * image id and sent with the fields in arguments to the repository's email registration, and the
 * outcome is posted to its live data.
 */
package com.sollavo.v2.presenters.repository

import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.Logger
import okhttp3.Response
import org.json.JSONObject

internal class AdditionalImageUploadListener(private val arguments: JSONObject, private val repository: RegistrationRepository) : FilesUploader.OnResponseListener {

    override fun onSuccess(response: Response) {
        // A missing body gives an empty image id, and optString gives empty strings for absent
        // keys.
        val imageId = response.body?.string()?:""
        val accountAction = arguments.optString("accountAction")
        Logger.logD("RegistrationRepository: Image uploaded successfully")
        repository.registrationManager.register("email", arguments.optString("email"), arguments.optString("token"),
                arguments.optString("first_name"),
                arguments.optString("last_name"), imageId, accountAction) {
            repository._registrationLiveData.postValue(it)
        }
    }

    override fun onFailure() {
        Logger.logD("RegistrationRepository: FAILED to uploaded user profile image")
    }
}
