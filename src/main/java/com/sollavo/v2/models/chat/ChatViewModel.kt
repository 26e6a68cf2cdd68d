/*
 * Chat screen view model: the UI observes its LiveData fields, while each request method calls the
 * repository and posts the result on the matching field. The message list adapter is built from a
 * FirebaseUI query the repository supplies, with a parser that copies each snapshot's key into the
 * message id. A single banner ad, from Google or Facebook depending on the repository's flag, is
 * created into a parent view by initAdAndRequest and destroyed by closeConnection. Coroutines run
 * on the main dispatcher under a SupervisorJob that onCleared cancels.
 */
package com.sollavo.v2.models.chat

import android.content.Context
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.firebase.ui.database.FirebaseRecyclerOptions
import com.firebase.ui.database.SnapshotParser
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.database.DataSnapshot
import com.sollavo.core.push.FirebasePushRegistrar
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.adapter.ChatAdapter
import com.sollavo.v2.common.ChatMessage
import com.sollavo.v2.presenters.ChatRepository
import com.bralevio.v2.rc.R
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext

/**
 * The class is its own CoroutineScope, so launch in loadDatabase uses the coroutineContext defined
 * at the end of the class.
 */
class ChatViewModel(private val model: ChatRepository) : ViewModel(), CoroutineScope {
    private val _firebaseLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val firebaseLiveData: LiveData<Boolean> = _firebaseLiveData

    private val _chatAdapterLiveData: MutableLiveData<ChatAdapter> = MutableLiveData()
    val chatAdapterLiveData: LiveData<ChatAdapter> = _chatAdapterLiveData

    private val _firebaseConnectionLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val firebaseConnectionLiveData: LiveData<Boolean> = _firebaseConnectionLiveData

    private val _messageHintLiveData: MutableLiveData<String> = MutableLiveData()
    val messageHintLiveData: LiveData<String> = _messageHintLiveData

    private val _userNameLiveData: MutableLiveData<String> = MutableLiveData()
    val userNameLiveData: LiveData<String> = _userNameLiveData

    private val _firebaseDataLiveData: MutableLiveData<Boolean> = MutableLiveData()
    val firebaseDataLiveData: LiveData<Boolean> = _firebaseDataLiveData

    private var chatBannerAd: AdView? = null
    private var facebookBannerAd: com.facebook.ads.AdView? = null
    private var nameDialog: AlertDialog? = null

    /**
     * Nothing in this class reads or changes this flag; it is only set and read by callers.
     */
    var isLoginHasBeenOpened: Boolean = false

    /**
     * With a SupervisorJob, one failing child coroutine does not cancel its siblings.
     */
    private val job: CompletableJob = SupervisorJob()

    fun checkFirebaseInitialized(context: Context) {
        // Because of the short-circuit, configureFirebase runs only when Firebase is not already
        // initialized, and true is posted if either call returns true.
        val isInitialized =
            FirebasePushRegistrar.getInstance().isInitialized(context) ||
                FirebasePushRegistrar.getInstance().configureFirebase(context)

        _firebaseLiveData.value = isInitialized
    }

    fun dismissUserNameDialog() {
        // nameDialog stays null until showUserNameDialog runs, so calling this method earlier does
        // nothing.
        if (nameDialog != null && nameDialog!!.isShowing) {
            nameDialog!!.dismiss()
        }
    }

    fun requestMessageHint() {
        _messageHintLiveData.value = model.messageHint
    }

    fun requestChatAdapter() {
        _chatAdapterLiveData.value = ChatAdapter(getOptions())
    }

    /**
     * The coroutine runs on Main, which lets it set value directly; the returned Job lets the
     * caller cancel or wait for the load.
     */
    fun loadDatabase(): Job = launch {
        _firebaseDataLiveData.value = model.loadDataConnection()
    }

    fun openConnection() {
        model.openDbConnection()
        _firebaseConnectionLiveData.value = true
    }

    fun closeConnection() {
        // Closing also destroys the banner ad, so the next initAdAndRequest builds a new ad view.
        model.closeDbConnection()
        clearAd()
        _firebaseConnectionLiveData.value = false
    }

    fun sendMessage(message: String?) {
        model.sendMessage(message)
    }

    fun removeItemsLessThan(time: Long) {
        model.removeItemsWithTime(time)
    }

    fun checkForUserName() {
        _userNameLiveData.value = model.requestUser()
    }

    private fun getOptions(): FirebaseRecyclerOptions<ChatMessage> {
        return FirebaseRecyclerOptions
            .Builder<ChatMessage>()
            .setQuery(model.firebaseDatabaseWithRoom, getParser())
            .build()
    }

    private fun getParser(): SnapshotParser<ChatMessage> {
        return SnapshotParser { snapshot: DataSnapshot ->
            val chatMessage: ChatMessage? = snapshot.getValue(ChatMessage::class.java)
            // A snapshot that cannot be converted gives null, the id assignment is then skipped,
            // and the !! on the next line throws.
            chatMessage?.id = snapshot.key
            chatMessage!!
        }
    }

    fun initAdAndRequest(parent: ViewGroup) {
        // getAdView checks the same isGoogleAd flag, so each cast matches the view type it
        // returns. When the ad unit id is missing, getAdView returns null and nothing is added to
        // parent.
        if (model.isGoogleAd) {
            chatBannerAd = getAdView(parent.context) as AdView?
            if (chatBannerAd != null) {
                parent.addView(chatBannerAd)
                // The Google banner loads from an explicit AdRequest, while the Facebook banner's
                // loadAd takes no argument.
                val adRequest = AdRequest
                    .Builder()
                    .build()
                chatBannerAd!!.loadAd(adRequest)
            }
        } else {
            facebookBannerAd = getAdView(parent.context) as com.facebook.ads.AdView?
            if (facebookBannerAd != null) {
                parent.addView(facebookBannerAd)
                facebookBannerAd!!.loadAd()
            }
        }
    }

    private fun clearAd() {
        // Each field is checked and nulled separately, so a second call does nothing and either
        // provider's ad can be cleared.
        if (facebookBannerAd != null) {
            facebookBannerAd!!.destroy()
            facebookBannerAd = null
        }
        if (chatBannerAd != null) {
            chatBannerAd!!.destroy()
            chatBannerAd = null
        }
    }

    private fun getAdView(ctx: Context): View? {
        var adView: View? = null
        val adUnitId: String? = model.adUnitId
        // A null or empty ad unit id returns null, and the caller then adds no ad.
        if (!TextUtils.isEmpty(adUnitId)) {
            if (model.isGoogleAd) {
                adView = AdView(ctx)
                adView.adSize = AdSize.BANNER
                adView.adUnitId = model.adUnitId
            } else {
                adView = com.facebook.ads.AdView(ctx, adUnitId, com.facebook.ads.AdSize.BANNER_HEIGHT_50)
            }
        }
        return adView
    }

    fun showUserNameDialog(ctx: Context) {
        // Runs when the positive button is pressed. Only a non-empty name is saved, and only then
        // does the listener hide the keyboard and dismiss the dialog.
        val listener = DialogInterface.OnClickListener { dialog: DialogInterface, _: Int ->
            val editText =
                nameDialog!!.findViewById<TextInputEditText>(R.id.user_name)
            if (editText != null) {
                val userName = editText.text.toString()
                if (userName.isNotEmpty()) {
                    model.updateName(userName)
                    val imm =
                        ctx.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(editText.windowToken, 0)
                    dialog.dismiss()
                }
            }
        }

        // With setCancelable(false), the back key and outside touches do not close the dialog; the
        // button or dismissUserNameDialog must do it.
        nameDialog =
            AlertDialog.Builder(ctx, R.style.SimpleDialogTheme)
                .setView(R.layout.user_name_dialog_layout)
                .setTitle(LocaleUtils.getInstance().getString(R.string.enter_user_name))
                .setPositiveButton(
                    LocaleUtils.getInstance().getString(R.string.rationale_dialog_positive_button),
                    listener
                )
                .setCancelable(false)
                .show()
    }

    override fun onCleared() {
        super.onCleared()
        // Cancelling job stops any loadDatabase coroutine still running, so it cannot post to
        // LiveData after the view model is cleared.
        job.cancel()
    }

    /**
     * Each access combines Main with the same job, so every launched coroutine is a child of job.
     */
    override val coroutineContext: CoroutineContext
        get() = Dispatchers.Main + job
}
