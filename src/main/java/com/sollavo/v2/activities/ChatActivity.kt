/*
 * Drives the chat screen from ChatViewModel. onCreate registers the LiveData observers and then
 * asks the view model whether Firebase is initialized. On false it shows a toast and finishes. On
 * true, startPage binds the views, requests the hint and the adapter, and loads the database. The
 * adapter arrives through LiveData, is attached, and only then opens the connection, whose
 * LiveData starts or stops the adapter's listening. A successful data load reveals the input
 * controls and requests a banner ad in adParent.
 */
package com.sollavo.v2.activities

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.models.PageModel
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.v2.adapter.ChatAdapter
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.models.chat.ChatViewModel
import com.sollavo.v2.models.chat.ChatViewModelFactory
import com.sollavo.v2.presenters.ChatRepository
import com.bralevio.v2.rc.R

class ChatActivity : TrackableActivity(), View.OnClickListener {

    companion object {
        private val TAG = ChatActivity::class.java.simpleName
    }

    private lateinit var message: EditText
    private lateinit var sendMessage: ViewGroup
    private lateinit var adParent: ViewGroup
    private lateinit var listOfMessages: RecyclerView
    private lateinit var loadingIndicator: ProgressBar
    private lateinit var mManager: LinearLayoutManager
    private lateinit var adapter: ChatAdapter
    /**
     * Lazy, so the factory and its data store singletons are only built on first use.
     * ViewModelProvider returns the same ChatViewModel for this activity on every access.
     */
    private val chatViewModel by lazy {
        val appConfigDataStore = AppConfigDataStore.getInstance()
        val dataStore = SollavoDataStore.getInstance()
        ViewModelProvider(
            this,
            ChatViewModelFactory(ChatRepository(appConfigDataStore, dataStore))
        )[ChatViewModel::class.java]
    }

    override val scrollView: RecyclerView?
        get() = null

    private fun dataLoaded() {
        Logger.logD("$TAG: Realtime database data loaded")

        // The input and list stay hidden behind the indicator until the database load succeeds,
        // and the ad is requested only after that.
        loadingIndicator.visibility = View.GONE
        message.visibility = View.VISIBLE
        listOfMessages.visibility = View.VISIBLE
        sendMessage.visibility = View.VISIBLE
        chatViewModel.initAdAndRequest(adParent)
    }

    private fun hideSoftKeyboard() {
        val imm: InputMethodManager =
            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(message.windowToken, 0)
    }

    private fun initUI() {
        adParent = findViewById(R.id.chatBannerAdContainer)
        sendMessage = findViewById(R.id.send_message_container)
        message = findViewById(R.id.type_message)
        loadingIndicator = findViewById(R.id.database_loading_indicator)
        listOfMessages = findViewById(R.id.list_of_messages)
    }

    private fun setup() {
        sendMessage.setOnClickListener(this)
        setupTouch(findViewById(android.R.id.content))

        mManager = LinearLayoutManager(this)
        listOfMessages.layoutManager = mManager
        // Runs on every layout pass of the list, so any resize or relayout scrolls it back to the
        // end.
        listOfMessages.viewTreeObserver.addOnGlobalLayoutListener {
            scrollChatToLastVisible()
        }

        // Both results come back through messageHintLiveData and chatAdapterLiveData, which
        // setupObservers registered earlier.
        chatViewModel.requestMessageHint()
        chatViewModel.requestChatAdapter()
    }

    private fun setupAdapter(chatAdapter: ChatAdapter) {
        adapter = chatAdapter
        listOfMessages.adapter = adapter
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                scrollChatToLastVisible()
                // A message appended at the end rebinds the item before it. For example, with 5
                // items after the insert, positionStart 4 equals itemCount - 1, so position 3 is
                // refreshed.
                if (positionStart > 0 && positionStart == adapter.itemCount - 1) {
                    adapter.notifyItemChanged(positionStart - 1) // refresh the previously last item
                }
            }
        })
        // The connection observer dereferences adapter, so the adapter has to be assigned before
        // the connection is opened.
        chatViewModel.openConnection()

    }

    private fun setupObservers() {
        chatViewModel.firebaseLiveData.observe(this) { result ->
            if (result) {
                Logger.logD("Firebase is initialized. Continue...")
                // startPage runs only after a true result, so every view lookup and setup step
                // waits for Firebase.
                startPage()
            } else {
                Logger.logD("Firebase is NOT initialized. Notify user and close page")
                Toast.makeText(
                    applicationContext,
                    LocaleUtils.getInstance().getString(R.string.unavailable_feature_message),
                    Toast.LENGTH_SHORT
                ).show()
                finish()
            }
        }

        chatViewModel.chatAdapterLiveData.observe(this) { chatAdapter ->
            setupAdapter(chatAdapter)
        }

        chatViewModel.firebaseConnectionLiveData.observe(this) { isEnabled ->
            if (isEnabled) adapter.startListening() else adapter.stopListening()
        }

        chatViewModel.messageHintLiveData.observe(this) { hint ->
            message.hint = hint
        }

        chatViewModel.userNameLiveData.observe(this) { username ->
            if (username == null) userNotExists()
        }
        chatViewModel.firebaseDataLiveData.observe(this) { success ->
            if (success) dataLoaded() else failedToLoadData()
        }
    }

    private fun setupProgress() {
        // Only dark mode recolors the indicator. Otherwise it keeps its default tint.
        if (PreferenceSettings.getInstance().isDarkMode) {
            val color = ContextCompat.getColor(this, R.color.gray11)
            val progressDrawable = loadingIndicator.indeterminateDrawable
            progressDrawable.setTint(color)
        }
    }

    private fun setupTouch(view: View) {
        //Set up touch listener for non-text box views to hide keyboard.
        if (view !is EditText) {
            // Hides the keyboard, then returns the activity's onTouchEvent result, so the view
            // consumes the touch only if that call does.
            view.setOnTouchListener { _, event ->
                hideSoftKeyboard()
                super@ChatActivity.onTouchEvent(event)
            }
        }
        //If a layout container, iterate over children and attach touch listener
        if (view is ViewGroup) {
            // Recurses over the whole tree under android.R.id.content. EditTexts get no listener,
            // so tapping the text field does not hide the keyboard.
            for (i in 0 until view.childCount) {
                val innerView = view.getChildAt(i)
                setupTouch(innerView)
            }
        }
    }

    private fun startPage() {
        // The order matters: initUI must bind the views before setupProgress tints
        // loadingIndicator and setup attaches listeners to them.
        initUI()
        setupProgress()
        setup()
        chatViewModel.loadDatabase()
    }

    override val isFloatingPage: Boolean
        get() {
            // A null anywhere in the chain yields false, so the page counts as floating only when
            // the chat page model has isFloatingAd set to true.
            return SollavoDataStore.getInstance().clientFeatures?.getPageModel(
                PageModel.Type.CHAT
            )?.isFloatingAd == true
        }

    override fun onBackPressed() {
        // Closed before the activity finishes. onDestroy also closes it, so closeConnection can
        // run twice on the way out.
        chatViewModel.closeConnection()
        super.onBackPressed()
    }

    override fun onClick(v: View) {
        if (v.id == R.id.send_message_container) {
            // A user with no name yet (the dialog's button closes it even on an empty name) is
            // asked for one again, and nothing is sent until there is one.
            chatViewModel.checkForUserName()
            // TextUtils.isEmpty does not trim, so whitespace-only text is still sent.
            if (chatViewModel.userNameLiveData.value != null && !TextUtils.isEmpty(message.text.toString())) {
                val msg = message.text.toString()
                chatViewModel.sendMessage(msg)
                message.setText("")
            }
        }
    }

    override fun onContentViewSet() {
        super.onContentViewSet()
        setToolbarTitle()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)
        setupObservers()
        chatViewModel.checkFirebaseInitialized(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        chatViewModel.closeConnection()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
        }
        // Returns true for every item, so all menu selections count as handled, not only home.
        return true
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start. Returning to the screen without a username reopens the dialog that
        // onStop dismissed.
        chatViewModel.checkForUserName()
    }

    override fun onStop() {
        super.onStop()
        // the adapter is only set once Firebase is available
        if (::adapter.isInitialized) adapter.stopListening()
        chatViewModel.dismissUserNameDialog()
    }

    override fun setupStationSpinner() {
        super.setupStationSpinner()
        // The station spinner container from the base setup is hidden on this screen.
        spinnerParent.visibility = View.GONE
    }

    protected fun setToolbarTitle() {
        setToolbarTitle(LocaleUtils.getInstance().getString(R.string.menu_title_chat))
    }

    override fun showStationSpinner(): Boolean {
        return false
    }

    fun userAuthorised(user: String) {}

    private fun failedToLoadData() {
        Logger.logD("$TAG: Realtime database data failed to load")
        loadingIndicator.visibility = View.GONE
        Toast.makeText(
            applicationContext,
            LocaleUtils.getInstance().getString(R.string.unavailable_feature_message),
            Toast.LENGTH_SHORT
        ).show()
    }

    private fun scrollChatToLastVisible() {
        // Uses mManager and adapter, so it must only run after setup and setupAdapter have
        // assigned them.
        mManager.smoothScrollToPosition(listOfMessages, null, adapter.itemCount)
    }

    private fun userNotExists() {
        chatViewModel.showUserNameDialog(this)
    }
}
