/*
 * Drives sign-up and sign-in for Facebook, Google, Twitter and email with password, and turns each
 * provider's result into one JSON shape (email, token, first_name, last_name, picture, optionally
 * accountAction) for sendRegistrationRequest. Provider results come back through the
 * FacebookCallback methods, the Twitter authorize callback followed by a signed verify_credentials
 * call, and onActivityResult, which routes by request code. sendRegistrationRequest either calls
 * RegistrationManager.register, whose Boolean result is posted to registrationLiveData, or starts
 * an image upload, and then stores the user in PreferenceSettings. Call setupSocialNetworks before
 * the click handlers, and makeValidation before makeEmailAuthorization, because the later calls
 * read state the earlier ones set.
 */
package com.sollavo.v2.presenters.repository

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Base64
import android.util.Log
import android.util.Patterns
import androidx.core.content.ContextCompat
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.facebook.CallbackManager
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.ProfileTracker
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.requests.FilesUploader
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SollavoApplication
import com.sollavo.core.utils.SocialNetworksHelper
import com.sollavo.v2.activities.RegistrationActivity
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.v2.rc.R
import com.twitter.sdk.android.core.Result
import com.twitter.sdk.android.core.TwitterAuthToken
import com.twitter.sdk.android.core.TwitterException
import com.twitter.sdk.android.core.TwitterSession
import com.twitter.sdk.android.core.identity.TwitterAuthClient
import com.twitter.sdk.android.core.identity.TwitterLoginButton
import java.io.IOException
import java.io.InputStream
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.Charset
import java.security.InvalidKeyException
import java.security.Key
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.util.HashMap
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements FacebookCallback so configureFacebook can register this instance directly with
 * LoginManager. A null clientFeaturesModel makes every login type, email included, report as
 * unavailable.
 */
class RegistrationRepository(
    internal val registrationManager: RegistrationManager,
    private val clientFeaturesModel: ClientFeaturesModel?
) : FacebookCallback<LoginResult> {

    /**
     * Created only when Facebook is initialized. onActivityResult forwards request codes it does
     * not match to this manager.
     */
    private var callbackManager: CallbackManager? = null
    private var loginManager: LoginManager? = null

    internal var profileTracker: ProfileTracker? = null
    /**
     * Created lazily by getTwitterAuthClient, and only when Twitter keys are configured.
     */
    private var twitterAuthClient: TwitterAuthClient? = null
    internal var isSkipAvailable: Boolean = false
    /**
     * Set from the Twitter session in handleTwitterClick. generateHeader signs with it, and the
     * verify_credentials response handler sends it as the registration token.
     */
    private var twitterToken: String? = null
    /**
     * Paired with twitterToken. getSignature appends it to the HMAC key and treats null as empty.
     */
    private var twitterTokenSecret: String? = null

    /**
     * Receives the Boolean from register's callback through postValue, which may be called from a
     * background thread.
     */
    internal val _registrationLiveData = MutableLiveData<Boolean>()
    private val _errorUserLiveData = MutableLiveData<String>()
    /**
     * Decides whether makeValidation also checks name, surname and the repeated password, and
     * whether makeEmailAuthorization logs in or registers.
     */
    private var emailType: EmailType = EmailType.SIGN_IN
    /**
     * Holds the decoded bitmap of the image picked in onActivityResult under IMAGE_RESULT.
     */
    private val _imagePathHolder = MutableLiveData<Bitmap>()

    /**
     * makeValidation fills these fields, and makeEmailAuthorization and sendAdditionalImage read
     * them later, so validation has to run first.
     */
    var userEmail: String = ""
    var userName: String = ""
    var userSename: String = ""
    var userPassword: String = ""
    var userPassword2: String = ""
    /**
     * Non-null only after an image was picked. An EMAIL request then goes through
     * sendAdditionalImage instead of register.
     */
    var imagePath: Uri? = null

    val errorUserLiveData: LiveData<String>
        get() = _errorUserLiveData

    val imagePathHolder: LiveData<Bitmap>
        get() = _imagePathHolder

    val registrationLiveData: LiveData<Boolean>
        get() = _registrationLiveData

    private var twitterLoginButton: TwitterLoginButton? = null
    /**
     * Built by configureGoogle with the email scope. The sign-in result it produces is read in
     * onActivityResult under RC_SIGN_IN.
     */
    var mGoogleSignInClient: GoogleSignInClient? = null


    /**
     * Returns the type now in effect, which equals newType after the call whether or not it
     * changed.
     */
    fun setEmailLoginTypeChanged(newType: EmailType): EmailType {
        if (emailType != newType) {
            emailType = newType
        }
        return emailType
    }


    /**
     * When Facebook is not initialized, both managers stay null and handleFacebookClick does
     * nothing through its safe call.
     */
    private fun configureFacebook() {
        if (SocialNetworksHelper.isFacebookInitialized()) {
            callbackManager = CallbackManager.Factory.create()
            loginManager = LoginManager.getInstance()
            loginManager?.registerCallback(callbackManager, this)
        }
    }

    /**
     * Requesting email makes account.email available when onActivityResult builds the Google
     * registration JSON.
     */
    private fun configureGoogle(context: Context) {
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestEmail()
            .build()
        mGoogleSignInClient = GoogleSignIn.getClient(context, gso!!)
    }




    //TWITTER AUTH
    /**
     * Encode our the url params/signature params.
     *
     * @param url Generate the signature for this url param.
     * @return Encoded string for the url.
     */
    private fun encodeUrl(url: String): String {
        // Falls back to an empty string if UTF-8 is unsupported. URLEncoder turns ':', '/', '='
        // and '&' into %XX escapes and spaces into '+'.
        var encoded: String = ""
        try {
            encoded = URLEncoder.encode(url, "UTF-8")
            Log.d("Encodeurl", encoded)
        } catch (e: UnsupportedEncodingException) {
            e.printStackTrace()
        }

        return encoded
    }


    /**
     * AES to encrypt the string.
     *
     * @param baseString the string to be encrypted.
     * @return encrypted string.
     */

    @Throws(Exception::class)
    private fun encrypt(baseString: String): String {
        // Empty input returns an empty string before any key is made.
        var encrytedString: String = ""
        if (TextUtils.isEmpty(baseString)) {
            return encrytedString
        }

        // Each call makes a new random AES key and rewraps its raw bytes through generateSomeKey.
        val key = generateSecretKey()
        val key2 = generateSomeKey(key!!)

        val cipher = Cipher.getInstance(getAlgorithm())
        // The IV length is taken from the cipher's block size because CBC initialization requires
        // an IV of exactly that length.
        var sizeToAdd = cipher.blockSize
        cipher.init(Cipher.ENCRYPT_MODE, key2, IvParameterSpec(ByteArray(sizeToAdd)))
        val input = baseString.toByteArray(Charset.forName("utf-8"))

        val encrypted = cipher.doFinal(input)

        // Base64.DEFAULT inserts line breaks into long output, unlike the NO_WRAP used in
        // getSignature.
        encrytedString = Base64.encodeToString(encrypted, Base64.DEFAULT)

        return encrytedString
    }


    /**
     * Generates a string to be added to the authorization header of api calls.
     *
     * @param method     HTTP method GET or POST
     * @param requestUrl URL to be called
     * @return String of Authorization header
     */

    private fun generateHeader(method: String, requestUrl: String): String {
        // The consumer key is read from the shared SollavoDataStore client features, not from the
        // clientFeaturesModel passed to the constructor.
        val clientFeatures = SollavoDataStore.getInstance().clientFeatures
        val consumerKey = clientFeatures.twitterKeys.twitterKey
        val accessToken = twitterToken
        // A fresh UUID nonce and a Unix-seconds timestamp per call make each signed request
        // distinct. The same values go into both the signed string and the header.
        val nonce = UUID.randomUUID().toString()
        val timestamp = (System.currentTimeMillis() / 1000).toString()
        try {
            val params = StringBuilder()


            val tokenParam = "oauth_token="
            val timestampParam = "oauth_timestamp="
            val nonceParam = "oauth_nonce="
            val consumerKeyParam = "oauth_consumer_key="
            val signatureMethodParam = "oauth_signature_method="
            val versionParam = "oauth_version="
            val include_email = "include_email="
            val ispremium = "true"
            val version = "1.0"
            val signatureMethod = "HMAC-SHA1"
            val and = "&"
            val quotes = "\""
            val quoteComma = "\","
            val OAUTH = "OAuth "


            // OAuth 1.0 signs its parameters in sorted key order: include_email,
            // oauth_consumer_key, oauth_nonce, oauth_signature_method, oauth_timestamp,
            // oauth_token, oauth_version. Changing the order of these appends changes the
            // signature and the server rejects it. include_email=true is signed because
            // makeAdditionalTwitterRequest sends the same query parameter.
            params.append(include_email).append(ispremium).append(and)
            params.append(consumerKeyParam).append(consumerKey).append(and)
            params.append(nonceParam).append(nonce).append(and)
            params.append(signatureMethodParam).append(signatureMethod).append(and)
            params.append(timestampParam).append(timestamp).append(and)


            // Before Twitter sign-in the token is null, so oauth_token is left out of both the
            // signed string and the header.
            if (!TextUtils.isEmpty(accessToken)) {
                params.append(tokenParam).append(accessToken).append(and)
            }
            params.append(versionParam).append(version)
            // getSignature returns an already percent-encoded value, so it goes into the header as
            // is.
            val signature = getSignature(method, requestUrl, params.toString())

            // The header has the form OAuth
            // oauth_consumer_key="k",oauth_signature_method="HMAC-SHA1",…,oauth_signature="s"
            // followed by an optional ,oauth_token="t". include_email is left out here because it
            // travels in the URL query instead.
            var auth = StringBuilder()
            auth.append(OAUTH)
            auth.append(consumerKeyParam).append(quotes).append(consumerKey).append(quoteComma)
            auth.append(signatureMethodParam).append(quotes).append(signatureMethod).append(quoteComma)
            auth.append(timestampParam).append(quotes).append(timestamp).append(quoteComma)
            auth.append(nonceParam).append(quotes).append(nonce).append(quoteComma)
            auth.append(versionParam).append(quotes).append(version).append(quoteComma)
            auth.append("oauth_signature=").append(quotes).append(signature).append(quotes)


            if (!TextUtils.isEmpty(accessToken)) {
                auth.append(",")
                auth.append(tokenParam).append(quotes).append(accessToken).append(quotes)
            }


            return auth.toString()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    /**
     * Seeds a 128-bit key for the AL algorithm from SecureRandom.
     */
    @Throws(Exception::class)
    fun generateSecretKey(): SecretKey? {
        val random = SecureRandom()
        val generator = KeyGenerator.getInstance(AL)

        generator?.init(128, random)
        val key = generator?.generateKey()

        return key
    }

    /**
     * Copies the raw key bytes into a SecretKeySpec labelled with getAlgorithm().
     */
    private fun generateSomeKey(ivKey: SecretKey): Key {
        val key = SecretKeySpec(ivKey.encoded, getAlgorithm())
        return key
    }

    /**
     * Generate the signature
     *
     * @param method     HTTP method GET or POST
     * @param requestUrl URL to be called GET or POST
     * @param params     Concatenated encoded url parameters.
     * @return Signature for the call.
     */
    @Throws(UnsupportedEncodingException::class, NoSuchAlgorithmException::class, InvalidKeyException::class)
    private fun getSignature(method: String, requestUrl: String, params: String): String {
        // The consumer secret, like the consumer key in generateHeader, is read from
        // SollavoDataStore.
        val clientFeatures = SollavoDataStore.getInstance().clientFeatures
        val consumerSecret = clientFeatures.twitterKeys.twitterSecret
        var accessTokenSecret = twitterTokenSecret
        if (accessTokenSecret == null) {
            accessTokenSecret = ""
        }


        val and = "&"

        var sb = StringBuilder()
        // The base string is METHOD&enc(url)&enc(params). For example, GET on the
        // verify_credentials URL gives
        // GET&https%3A%2F%2Fapi.twitter.com%2F1.1%2Faccount%2Fverify_credentials.json&include_email%3Dtrue%26oauth_consumer_key%3D…,
        // so the parameters' own '=' and '&' become %3D and %26.
        sb.append(method).append(and).append(encodeUrl(requestUrl)).append(and).append(encodeUrl(params))

        println("Stirng for oauth_signature generation:" + sb)

        val key: String

        // The '&' separator stays even with no token secret. A consumer secret abc gives the key
        // abc& before login, and abc&xyz once the token secret xyz is known.
        if (TextUtils.isEmpty(accessTokenSecret)) {
            key = encodeUrl(consumerSecret) + '&'
        } else {
            key = encodeUrl(consumerSecret) + '&' + encodeUrl(accessTokenSecret)
        }


        val signingKey = SecretKeySpec(key.toByteArray(Charset.forName("UTF-8")), "HmacSHA1")

        val mac = Mac.getInstance("HmacSHA1")

        mac.init(signingKey)

        // HMAC-SHA1 over the UTF-8 base string yields 20 bytes, which Base64 NO_WRAP turns into 28
        // characters. The final encodeUrl escapes '+', '/' and '=' so the value can sit inside the
        // header quotes.
        val rawHmac = mac.doFinal(sb.toString().toByteArray(Charset.forName("UTF-8")))

        val baseString = Base64.encodeToString(rawHmac, Base64.NO_WRAP)

        return encodeUrl(baseString.replace("\r\n", ""))
    }

    /**
     * Only the three social types are included; EMAIL is absent from the map.
     */
    fun checkForButtonsVisibility(): Map<LoginType, Boolean> {
        return mapOf(
            LoginType.FACEBOOK to isLogiAvailableWithType(LoginType.FACEBOOK),
            LoginType.GOOGLE to isLogiAvailableWithType(LoginType.GOOGLE),
            LoginType.TWITTER to isLogiAvailableWithType(LoginType.TWITTER)
        )
    }


    /**
     * Uses double-checked creation, locking on the RegistrationActivity class object. When Twitter
     * keys are missing the client stays null and the non-null assertion throws
     * NullPointerException, so call this only when Twitter is available.
     */
    private fun getTwitterAuthClient(): TwitterAuthClient {
        if (isLogiAvailableWithType(LoginType.TWITTER) && twitterAuthClient == null) {
            synchronized(RegistrationActivity::class.java) {
                if (twitterAuthClient == null) {
                    twitterAuthClient = TwitterAuthClient()
                }
            }
        }
        return twitterAuthClient!!
    }

    /**
     * Twitter needs the keys object plus a non-empty key and secret. EMAIL is true whenever a
     * model exists, and a null type falls through to false.
     */
    private fun isLogiAvailableWithType(type: LoginType?): Boolean {
        if (clientFeaturesModel != null) {
            return when (type) {
                LoginType.FACEBOOK -> !TextUtils.isEmpty(clientFeaturesModel?.facebookApplicationId)
                LoginType.TWITTER -> !(clientFeaturesModel?.twitterKeys == null
                        || TextUtils.isEmpty(clientFeaturesModel?.twitterKeys?.twitterKey)
                        || TextUtils.isEmpty(clientFeaturesModel?.twitterKeys?.twitterSecret))
                LoginType.GOOGLE -> !TextUtils.isEmpty(clientFeaturesModel?.googleAppIdKey)
                LoginType.EMAIL -> true
                else -> false
            }
        } else {
            return false
        }
    }

    /**
     * Runs after Twitter authorization succeeds and twitterToken and twitterTokenSecret are set,
     * because generateHeader and getSignature sign with them.
     */
    private fun makeAdditionalTwitterRequest() {
        val okHttpClient = OkHttpClient.Builder().build()
        // The non-null assertion holds because the literal URL parses. include_email=true must
        // match the value signed in generateHeader.
        val httpUrl =
            "https://api.twitter.com/1.1/account/verify_credentials.json".toHttpUrlOrNull()!!.newBuilder()
                .addQueryParameter("include_email", "true").build()

        val host = "api.twitter.com"
        val userAgent = "User-Agent"
        val oAuthGem = "OAuth gem v0.4.4"
        val contentType = "Content-Type"
        val urlencoded = "application/x-www-form-urlencoded"
        val authorization = "Authorization"
        val httpLink = "https://api.twitter.com/1.1/account/verify_credentials.json"
        val GET = "GET"

        // The Authorization header is signed against the URL without its query string, because
        // OAuth signs query parameters separately in the parameter string.
        val request = Request.Builder().addHeader(userAgent, oAuthGem)
            .addHeader(contentType, urlencoded)
            .addHeader(authorization, generateHeader(GET, httpLink))
            .addHeader("Host", host).url(httpUrl).build()
        // OkHttp runs these callbacks on a background thread. onResponse is also called for HTTP
        // error statuses, and then the missing fields become empty strings through optString.
        okHttpClient.newCall(request).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                val body = response.body
                if (body != null) {
                    val bodyString = body.string()

                    if (bodyString != null) {
                        val object_ = JSONObject()
                        try {
                            val object2 = JSONObject(bodyString)
                            val name = object2.optString("name")
                            // Splits the name on whitespace and drops trailing empty pieces. "Ada
                            // Lovelace King" gives first Ada and last Lovelace, and King is
                            // dropped. "Ada" alone gives last unknown, and an empty name gives an
                            // empty array, so both parts are unknown.
                            val token = name.split("\\s+".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                            object_.put("email", object2.optString("email"))
                            object_.put("token", twitterToken)
                            object_.put("first_name", if (token.isNotEmpty()) token[0] else "unknown")
                            object_.put("last_name", if (token.size > 1) token[1] else "unknown")
                            object_.put("picture", object2.optString("profile_image_url"))
                            // Parsing errors are printed and dropped, so no registration is sent
                            // and registrationLiveData gets no value.
                            sendRegistrationRequest(LoginType.TWITTER, object_)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
                // Logged after every response, whether or not a registration was sent.
                Logger.logD("RegistrationActivity: TWITTER verify credentials response: SUCCESS")
            }

            override fun onFailure(call: Call, e: IOException) {
                Logger.logD("RegistrationActivity: TWITTER verify credentials response: FAILED", e)
            }
        })
    }

    /**
     * The upload is keyed by userEmail, so makeValidation must have stored that value first.
     */
    @Throws(IOException::class)
    private fun sendAdditionalImage(arguments: JSONObject) {
        val file = imagePath

        if (file != null) {

            // register is not called here. The arguments and this repository go to
            // AdditionalImageUploadListener, and nothing happens when imagePath is null.
            var filesUploader = FilesUploader(
                FilesUploader.Type.EMAIL_IMAGE,
                AdditionalImageUploadListener(arguments, this)
            )
            filesUploader.sendBitmap(file, userEmail)
        }
    }


    private fun sendRegistrationRequest(type: LoginType?, arguments: JSONObject) {
        val facebookString = "facebook"
        val twitterString = "twitter"
        val googleString = "google"
        val emailString = "email"
        val unknownString = "unknown"

        // This is the provider name sent to register. For example, TWITTER maps to twitter, and a
        // null type maps to unknown.
        var nameStr: String = when (type) {
            LoginType.FACEBOOK -> facebookString
            LoginType.GOOGLE -> googleString
            LoginType.TWITTER -> twitterString
            LoginType.EMAIL -> emailString
            else -> unknownString
        }
        Logger.logD("RegistrationActivity: Send Log In data with type " + nameStr + " to server")
        // EMAIL with a picked image takes the upload path. Every other case calls register, which
        // receives empty strings for missing keys through optString.
        if (type == LoginType.EMAIL && imagePath != null) {
            sendAdditionalImage(arguments)
        } else {
            registrationManager.register(
                nameStr,
                arguments.optString("email"),
                arguments.optString("token"),
                arguments.optString("first_name"),
                arguments.optString("last_name"),
                arguments.optString("picture"),
                arguments.optString("accountAction")
            ) {
                _registrationLiveData.postValue(it)
            }
        }
        Logger.logD("RegistrationActivity: Store User data")
        // Copying through toString and parsing again keeps the token removal below from touching
        // arguments. For EMAIL the stored token, which holds the password, is blanked.
        val storedUser = JSONObject(arguments.toString())
        if (type == LoginType.EMAIL) {
            storedUser.put("token", "")
        }
        // Both stores happen regardless of the registration outcome.
        PreferenceSettings.getInstance().storeUser(storedUser.toString())

        // This put changes the caller's object itself. The email-user record it stores is what
        // makeEmailAuthorization reads back for SIGN_IN.
        arguments.put("token", "")
        PreferenceSettings.getInstance().storeEmailUser(arguments.toString())
    }




    private fun validateEmail(email: String?): String {
        val errorResId = when {
            (email == null) -> (R.string.email_cant_be_empty)
            !Patterns.EMAIL_ADDRESS.matcher(email).matches() -> R.string.email_not_valid
            else -> -1
        }

        return if (errorResId != -1) {
            LocaleUtils.getInstance().getString(errorResId)
        } else {
            ""
        }

    }

    /**
     * Checks READ_EXTERNAL_STORAGE against the application context, so no Activity is needed.
     */
    fun checkForReadPermission(): Boolean {
        return ContextCompat.checkSelfPermission(
            SollavoApplication.getAppContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE
        ) == PackageManager.PERMISSION_GRANTED
    }


    ////////////////PUBLIC METHODS////////////////////////////////
    fun handlePermissionsResult(requestCode: Int, grantResults: IntArray): Boolean {
        // Any other request code, or an empty result array, counts as not granted.
        if (requestCode != RegistrationRepository.PERMISSION_REQUEST_CODE || grantResults.isEmpty()) {
            return false
        } else {
            // Every permission in the request must be granted; a single denial returns false.
            grantResults.forEach {
                if (it != PackageManager.PERMISSION_GRANTED) {
                    return false
                }
            }
            return true
        }
    }

    /**
     * Returns a map from each failing field to its localized message, empty when everything
     * passes. As a side effect it stores the inputs in the user fields.
     */
    fun makeValidation(
        name: String,
        seName: String,
        email: String,
        password: String,
        repeatPassword: String
    ): MutableMap<ValidationResponse, String> {
        userName = name
        userSename = seName
        userEmail = email
        userPassword = password
        userPassword2 = repeatPassword
        val errorMap = HashMap<ValidationResponse, String>()
        // Name, surname and the repeated password are checked only for SIGN_UP. SIGN_IN checks
        // email and password only.
        if (emailType == EmailType.SIGN_UP) {
            if (TextUtils.isEmpty(userName)) {
                errorMap.put(
                    ValidationResponse.USER_NAME,
                    LocaleUtils.getInstance().getString(R.string.registration_error_name)
                )
            }

            if (TextUtils.isEmpty(userSename)) {
                errorMap.put(
                    ValidationResponse.USER_SENAME,
                    LocaleUtils.getInstance().getString(R.string.registration_error_sename)
                )
            }

            if (!TextUtils.equals(userPassword, userPassword2)) {
                errorMap.put(
                    ValidationResponse.USER_REPEAT_PASS,
                    LocaleUtils.getInstance().getString(R.string.registration_error_repeat_password)
                )
            }
        }

        val emailError = validateEmail(userEmail)
        if (!TextUtils.isEmpty(emailError)) {
            errorMap.put(ValidationResponse.USER_EMAIL, emailError)
        }

        // Passwords must be 6 to 30 characters long. Five characters give the short message and 31
        // give the large one. The branches are exclusive, so USER_PASSWORD holds one message.
        if (TextUtils.isEmpty(userPassword)) {
            errorMap.put(
                ValidationResponse.USER_PASSWORD,
                LocaleUtils.getInstance().getString(R.string.registration_error_password)
            )
        } else {
            if (userPassword.length > MAX_PASS_LENGTH) {
                errorMap.put(
                    ValidationResponse.USER_PASSWORD,
                    LocaleUtils.getInstance().getString(R.string.registration_error_password_large)
                )
            } else if (userPassword.length < 6) {
                errorMap.put(
                    ValidationResponse.USER_PASSWORD,
                    LocaleUtils.getInstance().getString(R.string.registration_error_password_short)
                )
            }
        }
        return errorMap
    }


    /**
     * Reads the fields stored by makeValidation, so call that first.
     */
    fun makeEmailAuthorization() {
        var postData: JSONObject

        postData = JSONObject()
        try {
            if (emailType == EmailType.SIGN_IN) {
                // SIGN_IN starts from the email user stored by sendRegistrationRequest, keeping
                // its names and picture, and overwrites token, email and accountAction.
                postData = PreferenceSettings.getInstance().getEmailUser()
                postData.put("token", userPassword)
                postData.put("email", userEmail)
                postData.put("accountAction", "login")
            } else {
                // SIGN_UP builds the record fresh and sends the password as token. picture is
                // empty because a picked image goes through sendAdditionalImage instead.
                postData.put("email", userEmail)
                postData.put("token", userPassword)
                postData.put("first_name", userName)
                postData.put("last_name", userSename)
                postData.put("picture", "")
                postData.put("accountAction", "register")
            }

            sendRegistrationRequest(LoginType.EMAIL, postData)

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    /**
     * Does nothing unless SocialNetworksHelper reports success and profileTracker is set. The
     * Twitter cancel runs only inside that branch.
     */
    fun destroy() {
        if (SocialNetworksHelper.isSuccessInit()) {
            if (profileTracker != null) {
                profileTracker!!.stopTracking()
                if (isLogiAvailableWithType(LoginType.TWITTER))
                    twitterAuthClient!!.cancelAuthorize()
            }
        }
    }


    /**
     * isSkipAvailable is only stored here; no method in this class reads it.
     */
    fun setSkipAvailalbe(isAvailable: Boolean) {
        this.isSkipAvailable = isAvailable
    }

    /**
     * A null result is ignored. Otherwise a Graph "me" request asks for id, names, picture and
     * email, and its callback sends a FACEBOOK registration.
     */
    override fun onSuccess(loginResult: LoginResult?) {
        if (loginResult != null) {
            val request = GraphRequest.newMeRequest(
                loginResult.accessToken
            ) { graphObject, response ->
                Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Graph request onComplete. GraphObject: $graphObject")
                // The token is taken from the request that this response belongs to.
                val accessToken = response.request.accessToken!!.token
                Logger.logD("RegistrationActivity: Success authorization.")

                if (!TextUtils.isEmpty(accessToken)) {
                    try {
                        // The token is put before the picture. If picture or data is missing, the
                        // exception is logged and the registration still goes out with the token.
                        // Otherwise the nested picture.data.url is flattened, so
                        // {"picture":{"data":{"url":"u"}}} becomes "picture":"u".
                        graphObject.put("token", accessToken)
                        graphObject.put(
                            "picture",
                            graphObject.optJSONObject("picture").optJSONObject("data").optString("url")
                        )
                    } catch (e: Exception) {
                        Logger.logE("RegistrationActivity:Cannot put token", e)
                    }

                    sendRegistrationRequest(LoginType.FACEBOOK, graphObject)
                } else {
                    Logger.logE("RegistrationActivity: Facebook login: GraphRequest User's token is empty. Cannot continue")
                }
            }

            val parameters = Bundle()
            parameters.putString("fields", "id, first_name, last_name, picture, email")
            request.parameters = parameters
            request.executeAsync()
        }
    }

    /**
     * Cancel and error are only logged; nothing is posted to the LiveData.
     */
    override fun onCancel() {
        Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Cancel authorization")
    }

    override fun onError(error: FacebookException?) {
        Logger.logD("RegistrationActivity: FACEBOOK LOGIN. Authorization error", error)
    }

    /**
     * Joins AL, GO and RITHM with getChar into the AES/CBC/PKCS5Padding transformation used by
     * encrypt and generateSomeKey.
     */
    private fun getAlgorithm() : String {
        return "${AL}${getChar()}${GO}${getChar()}${RITHM}"
    }

    private fun getChar() : String {
        return "/"
    }

    /**
     * Must run before handleFacebookClick and Google sign-in, because it creates loginManager and
     * mGoogleSignInClient.
     */
    fun setupSocialNetworks(context: Context) {
        configureFacebook()
        configureGoogle(context)
    }
    ////////////////HANDLES////////////////////////////////

    fun handleFacebookClick(activity: Activity) {
        // Requests email and public_profile. The result comes back through onActivityResult and
        // callbackManager to onSuccess, onCancel or onError.
        loginManager?.logInWithReadPermissions(
            activity,
            listOf("email", "public_profile")
        )
    }

    /**
     * On success the session's token and secret are saved before the signed verify_credentials
     * request, which needs them. A null session is ignored.
     */
    fun handleTwitterClick(activity: Activity) {
        getTwitterAuthClient().authorize(activity, object : com.twitter.sdk.android.core.Callback<TwitterSession>() {
            override fun success(result: Result<TwitterSession>) {
                val session = result.data
                if (session != null) {
                    Log.d(
                        "RegistrationActivity",
                        "TWITTER. Success authorization. Access token is " + session.userId.toString() + "\n"

                    )

                    twitterToken = (session.authToken as TwitterAuthToken).token
                    twitterTokenSecret = (session.authToken as TwitterAuthToken).secret
                    makeAdditionalTwitterRequest()
                }
            }

            override fun failure(e: TwitterException?) {
                Logger.logE("RegistrationActivity: failed to twitter authorize", e)
            }
        })
    }

    /**
     * Routes by request code: Google sign-in, an image pick, or otherwise Facebook and then
     * Twitter.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == RC_SIGN_IN) {
            try {
                // getResult throws ApiException when sign-in fails, and the outer catch handles
                // it. The Google account id is used as the token, and photoUrl is stored as a Uri
                // object whose string form optString reads later.
                val task = GoogleSignIn.getSignedInAccountFromIntent(data)

                val account = task.getResult(ApiException::class.java)
                if (account != null) {
                    val googleData = JSONObject()
                    try {
                        googleData.put("email", account.email)
                        googleData.put("token", account.id)
                        googleData.put("first_name", account.givenName)
                        googleData.put("last_name", account.familyName)
                        googleData.put("picture", account.photoUrl)

                        sendRegistrationRequest(LoginType.GOOGLE, googleData)
                    } catch (jsonExc: JSONException) {
                        Logger.logE("RegistrationActivity: cannot put google data to JSON", jsonExc)
                    }

                }
            } catch (exc: ApiException) {
                Logger.logE("RegistrationActivity: Cannot get Google SignIn Account", exc)
            }
        } else if (requestCode == IMAGE_RESULT) {
            // setValue requires the main thread, unlike the postValue used for registration
            // results. The stream is closed only after decoding.
            if (data != null) {
                imagePath = data.data!!
                val imageStream: InputStream?
                imageStream = SollavoApplication.getAppContext().contentResolver.openInputStream(imagePath!!)
                val yourSelectedImage = BitmapFactory.decodeStream(imageStream)
                _imagePathHolder.value = yourSelectedImage
                if (imageStream != null) {
                    imageStream.close()
                }
                Logger.logD("RegistrationRepository: Image selected")
            }
        } else {
            // Any other request code goes to Facebook's callbackManager, then to Twitter only when
            // keys exist and the code matches Twitter's own.
            callbackManager!!.onActivityResult(requestCode, resultCode, data)
            if (isLogiAvailableWithType(LoginType.TWITTER)
                && requestCode == getTwitterAuthClient().getRequestCode()
            ) {
                getTwitterAuthClient().onActivityResult(requestCode, resultCode, data)
            }
            if (twitterLoginButton != null) {
                twitterLoginButton!!.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /////////////////////TYPES/////////////

    companion object {
        /**
         * 158, 159 and 160 must stay distinct from each other and from the Facebook and Twitter
         * request codes, because onActivityResult matches them before passing codes on to those
         * SDKs.
         */
        const val RC_SIGN_IN = 158
        /**
         * Upper bound used by makeValidation; the lower bound of 6 is written inline there.
         */
        const val MAX_PASS_LENGTH = 30
        const val IMAGE_RESULT = 159
        const val PERMISSION_REQUEST_CODE = 160
        /**
         * Key names of the registration JSON. The methods above spell the same keys as literals,
         * so renaming one here does not change them.
         */
        const val JSON_FIELD_ACCOUNT_ACTION = "accountAction"
        const val JSON_FIELD_FIRST_NAME = "first_name"
        const val JSON_FIELD_LAST_NAME = "last_name"
        const val JSON_FIELD_EMAIL = "email"
        const val JSON_FIELD_PICTURE = "picture"
        const val JSON_FIELD_TOKEN = "token"

        /**
         * Parts joined by getAlgorithm. AL alone names the KeyGenerator algorithm.
         */
        const val AL = "AES"
        const val RITHM = "PKCS5Padding"
        const val GO = "CBC"
    }

    enum class LoginType {
        FACEBOOK,
        TWITTER,
        GOOGLE,
        EMAIL
    }

    /**
     * Keys of the map returned by makeValidation, one per input field.
     */
    enum class ValidationResponse {
        USER_NAME,
        USER_SENAME,
        USER_EMAIL,
        USER_PASSWORD,
        USER_REPEAT_PASS
    }

    /**
     * SIGN_IN rebuilds the request from stored data with accountAction login. SIGN_UP validates
     * extra fields and sends accountAction register.
     */
    enum class EmailType {
        SIGN_IN,
        SIGN_UP
    }
}
