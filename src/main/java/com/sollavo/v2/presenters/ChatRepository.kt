/*
 * Sends and reads chat messages in a Firebase Realtime Database, where each station's messages sit
 * as pushed children under a node named by the current station id. The sender's name and avatar
 * come from PreferenceSettings, so updateName should run before sendMessage; requestUser returns
 * null until a non-empty name is stored. Ad settings are read from the client features in the
 * SollavoDataStore singleton. openDbConnection and closeDbConnection switch the connection of the
 * shared default database instance.
 */
package com.sollavo.v2.presenters

import android.text.TextUtils
import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import com.sollavo.core.clients.AppConfigDataStore
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.v2.common.ChatMessage
import com.sollavo.v2.common.PreferenceSettings
import com.bralevio.v2.rc.R
import java.util.Random
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

class ChatRepository(
    private val appConfigDataStore: AppConfigDataStore,
    private val sollavoDataStore: SollavoDataStore
) {

    /**
     * Returns an empty string when the client features, their ad block or the banner value is
     * missing or empty.
     */
    val adUnitId: String
        get() {
            val clientFeatures = SollavoDataStore.getInstance().clientFeatures
            if (clientFeatures != null) {
                if (clientFeatures.featureAds != null) {
                    val bannerAd = clientFeatures.featureAds.bannerAd
                    return if (bannerAd != null && bannerAd.isNotEmpty()) bannerAd else ""
                }
            }
            return ""
        }

    /**
     * Root reference. Every station child below it is resolved again from the current station id
     * on each call, so calls follow station switches.
     */
    private val firebaseDatabase = FirebaseDatabase.getInstance().reference

    val firebaseDatabaseWithRoom: DatabaseReference
        get() {
            val stationRoom = SollavoDataStore.getInstance()
                .currentStationId
            return firebaseDatabase.child(stationRoom)
        }

    /**
     * True when no ad features are configured. Otherwise true only when adNetwork equals "adMob"
     * exactly, since TextUtils.equals is case-sensitive.
     */
    val isGoogleAd: Boolean
        get() {
            val clientFeatures = SollavoDataStore.getInstance().clientFeatures

            if (clientFeatures != null) {
                if (clientFeatures.featureAds != null) {
                    return TextUtils.equals(clientFeatures.featureAds.adNetwork, "adMob")
                }
            }

            return true
        }

    fun isUserNameExists(): Boolean {
        return !TextUtils.isEmpty(PreferenceSettings.getInstance().userName)
    }

    /**
     * Suspends until one read of the station node completes. Any snapshot resumes with true, even
     * an empty one; a cancelled read, such as a denied one, resumes with false.
     */
    suspend fun loadDataConnection(): Boolean {
        return suspendCoroutine { continuation ->
            firebaseDatabase.child(SollavoDataStore.getInstance().currentStationId)
                .addListenerForSingleValueEvent(object : ValueEventListener {
                    override fun onCancelled(databaseError: DatabaseError) {
                        continuation.resume(false)
                    }

                    override fun onDataChange(dataSnapshot: DataSnapshot) {
                        continuation.resume(true)
                    }
                })
        }
    }

    /**
     * endAt on the time ordering includes equal values, so a message whose time equals the
     * argument is removed too. Each removal is a separate write with no completion check.
     */
    fun removeItemsWithTime(time: Long) {
        val stationId = SollavoDataStore
            .getInstance()
            .currentStationId
        val query: Query =
            firebaseDatabase.child(stationId).orderByChild("time").endAt(time.toDouble())
        // The query is read once, so only messages present at this call are removed.
        query.addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(dataSnapshot: DataSnapshot) {
                if (dataSnapshot.exists()) {
                    for (i in dataSnapshot.children) {
                        i.ref.removeValue()
                    }
                }
            }

            override fun onCancelled(databaseError: DatabaseError) {
                Log.e("MainActivityModel", "Error found")
            }
        })
    }

    fun requestUser(): String? {
        return if (isUserNameExists()) userName else null
    }

    /**
     * push() makes a unique, time-ordered key, so each message is appended and none is
     * overwritten.
     */
    fun sendMessage(message: String?) {
        val chatMessage = ChatMessage(message, userName, userAvatar)

        val stationRoom = SollavoDataStore
            .getInstance()
            .currentStationId
        firebaseDatabase
            .child(stationRoom)
            .push()
            .setValue(chatMessage) { e, _ ->
                if (e != null) {
                    Log.d("MainActivityModel", e.message)
                } else {
                    Log.d("MainActivityModel", "Message sent successful")
                }
            }
    }

    /**
     * For example, with applet id "myradio", the name "Radio" is contained in it, so the station
     * name is stored. The name "Alex" does not match either way and becomes something like
     * "Alex_42", with a suffix from 1 to 100.
     */
    fun updateName(userName: String) {
        val rnd: Random = Random()
        val station: String?
        // A name resembling the applet id is replaced by the station name
        station =
            if (appConfigDataStore.appletID.lowercase().equals(userName.lowercase()) || appConfigDataStore.appletID.lowercase()
                    .contains(userName.lowercase()) || userName.lowercase()
                    .contains(appConfigDataStore.appletID.lowercase())
            ) {
                // Reads the injected store, while the other members read the SollavoDataStore
                // singleton.
                sollavoDataStore.currentStationName
            } else {
                "$userName${'_'}${rnd.nextInt(100) + 1}"
            }

        PreferenceSettings.getInstance().userName = station
        // An avatar that is already stored is kept; only an empty one gets the default.
        if (TextUtils.isEmpty(PreferenceSettings.getInstance().userLogo)) {
            rnd.nextInt(7)
            PreferenceSettings.getInstance().userLogo = "default_avatar"
        }
    }

    /**
     * Acts on the process-wide default instance, so every reference to it goes offline until
     * openDbConnection.
     */
    fun closeDbConnection() {
        FirebaseDatabase.getInstance().goOffline()
    }

    val messageHint: String
        get() {
            return LocaleUtils.getInstance().getString(R.string.app_message_title)
        }

    val userAvatar: String
        get() = PreferenceSettings.getInstance().userLogo
    val userName: String
        get() = PreferenceSettings.getInstance().userName

    fun openDbConnection() {
        FirebaseDatabase.getInstance().goOnline()
    }
}
