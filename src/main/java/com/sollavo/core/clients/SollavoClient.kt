/*
 * Drives startup in two steps through SollavoDataStore: first the client model, then refreshed
 * client features. Each step is awaited through the single loadListener, registered under that
 * step's key. The state moves to LOADING and ends in LOADED or ERROR. finish hands the end state
 * to every listener waiting at that moment, once, and then forgets those listeners.
 */
package com.sollavo.core.clients

import android.os.Handler
import android.os.Looper
import com.bralevio.v2.rc.R
import com.sollavo.core.models.ClientFeaturesModel
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.SocialNetworksHelper
import com.sollavo.core.utils.SollavoApplication

/**
 * Loads what the app needs before its screens: the client id (registered once, then kept) and
 * the client features with the stations and their pages. Ends in LOADED or ERROR and tells the
 * listeners, on the main thread.
 */
object SollavoClient {

    enum class ClientState { INITIAL, LOADING, LOADED, ERROR }

    interface StateListener {
        fun stateChanged(client: SollavoClient?)
    }

    private const val SERVER_URL_PROPERTY = "sollavo.server.url"
    private var currentState = ClientState.INITIAL
    private val listeners = ArrayList<StateListener>()

    fun getState(): ClientState = currentState

    fun setState(state: ClientState) {
        currentState = state
    }

    val state: ClientState
        @JvmName("currentState") get() = currentState

    /**
     * The backend's address: the system property sollavo.server.url, else the server_base_url
     * resource.
     */
    @JvmStatic
    fun getAbsoluteUrl(path: String): String {
        val base = System.getProperty(SERVER_URL_PROPERTY)
            ?: SollavoApplication.getAppContext().getString(R.string.server_base_url)
        // Trailing slashes are stripped from the base, so path should start with "/". A base
        // ending "api/" and path "/shows" give "api/shows" at the end.
        return base.trimEnd('/') + path
    }

    /**
     * Loads unless already loaded (or force); listener hears when loading ends.
     */
    @JvmOverloads
    fun start(listener: StateListener?, force: Boolean = false) {
        // A listener added while a load is running is kept, so it hears that load's end even
        // though this call returns early.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener)
        }
        when {
            // When already loaded, listeners are told on a later turn of the main looper rather
            // than inside start.
            currentState == ClientState.LOADED && !force -> Handler(Looper.getMainLooper()).post { notifyListeners() }
            currentState == ClientState.LOADING && !force -> return
            else -> {
                currentState = ClientState.LOADING
                loadClient()
            }
        }
    }

    private fun loadClient() {
        val store = SollavoDataStore.getInstance()
        store.registerListener(loadListener, SollavoDataStore.CLIENT_NOTIFICATION)
        // When the data store already holds a client model, no client request is awaited and
        // features load at once.
        if (store.getClientModel(false) != null) {
            store.unregisterListener(loadListener, SollavoDataStore.CLIENT_NOTIFICATION)
            loadFeatures()
        }
    }

    private fun loadFeatures() {
        val store = SollavoDataStore.getInstance()
        store.registerListener(loadListener, SollavoDataStore.CLIENT_FEATURES_NOTIFICATION)
        // true forces fresh features on every load.
        store.getClientFeatures(true)
    }

    private val loadListener = object : DataStore.ModelsListener {
        override fun onModelFetched(key: String?, model: Any?) {
            // Each key's registration is one-shot and is dropped before the result is handled.
            SollavoDataStore.getInstance().unregisterListener(this, key)
            when {
                // An empty result at either step ends in ERROR.
                model == null -> finish(ClientState.ERROR)
                key == SollavoDataStore.CLIENT_NOTIFICATION -> loadFeatures()
                else -> {
                    // Any key other than the client key can only be the features step here.
                    SocialNetworksHelper.init(SollavoApplication.getAppContext(), model as ClientFeaturesModel)
                    finish(ClientState.LOADED)
                }
            }
        }

        override fun onModelFetchFailed(key: String?, error: Throwable?) {
            SollavoDataStore.getInstance().unregisterListener(this, key)
            Logger.logE("SollavoClient: loading failed at $key", error)
            finish(ClientState.ERROR)
        }
    }

    private fun finish(state: ClientState) {
        currentState = state
        notifyListeners()
    }

    private fun notifyListeners() {
        // Copying and clearing first means a listener that calls start inside stateChanged waits
        // for the next round, not this one.
        val waiting = ArrayList(listeners)
        listeners.clear()
        waiting.forEach { it.stateChanged(this) }
    }
}
