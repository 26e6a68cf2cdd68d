/*
 * Builds and runs the app's settings screen on the AndroidX preference library.
 * onCreatePreferences inflates the XML rows and takes one connectivity snapshot. It then runs the
 * setup methods, each of which localises a row's text, loads its current value from
 * PreferenceSettings, PlaybackDataStore or SollavoDataStore, and registers this fragment as
 * listener, or removes the row when the feature, connection or account state rules it out. Switch
 * toggles return through onPreferenceChange, which writes the new value to the matching store and
 * reports it to AnalyticsHelper, while taps return through onPreferenceClick, which dispatches by
 * key. onResume re-reads the registration state so the sign-in row shows sign-ins or sign-outs
 * done elsewhere.
 */
package com.sollavo.v2.fragments

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.SearchRecentSuggestions
import android.provider.Settings
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.widget.PopupMenu
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.DrawableCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.snackbar.Snackbar
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.core.clients.PlaybackDataStore
import com.sollavo.core.clients.RegistrationManager
import com.sollavo.core.push.GcmRegisterUtils
import com.sollavo.core.utils.ConnectionListener
import com.sollavo.core.utils.LocaleUtils
import com.sollavo.core.utils.Logger
import com.sollavo.core.utils.Utils
import com.sollavo.core.utils.analytics.AnalyticsHelper
import com.sollavo.v2.activities.ReportProblemActivity
import com.sollavo.v2.common.PreferenceSettings
import com.sollavo.v2.utils.RecentQueriesProvider
import com.sollavo.v2.view.preference.TextPreference
import com.bralevio.rc.games.extension.localise
import com.bralevio.v2.rc.R

/**
 * Application preferences fragment
 */
class PrefsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceClickListener,
    Preference.OnPreferenceChangeListener {

    /**
     * Registration state read on each onResume and passed straight to refreshSignInOutText.
     */
    private var isRegistered = false
    /**
     * Sign-in/out row, kept so onResume can retitle or remove it after setupLogin has run; null
     * when the XML has no row with that key.
     */
    private var mSignIn: Preference? = null
    private var mUserIdPref: Preference? = null
    private var mClearQueries: Preference? = null
    /**
     * Last push value the user chose, or the value GcmRegisterUtils reported at setup;
     * onPreferenceChange compares it with the live value.
     */
    private var mPushEnabled = false
    /**
     * Created only in setupPush when the device is online and push is supported; otherwise it
     * stays null and the notification branch of onPreferenceChange leaves registration alone.
     */
    private var mGcmUtils: GcmRegisterUtils? = null
    /**
     * Connectivity snapshot taken once, before any setup method runs; rows that need the network
     * are removed when it is false, and onVersionClick ignores taps.
     */
    private var connectionExists = false
    private var mAboutUsPref: Preference? = null

    /**
     * Loads the drawable through AppCompatResources, wraps it so DrawableCompat tinting applies on
     * older API levels too, and tints it with a resolved color int, not a resource id. The !!
     * throws if the resource cannot be loaded.
     */
    private fun changeImageColor(image: Int, color: Int): Drawable {
        val result = AppCompatResources.getDrawable(requireContext(), image)!!
        val wrapDrawable = DrawableCompat.wrap(result)
        DrawableCompat.setTint(wrapDrawable, color)
        return wrapDrawable
    }

    /**
     * Inflates a menu resource through a throwaway PopupMenu anchored to an unattached View, only
     * to get a Menu object, then checks the item that matches the saved uiMode. Any mode other
     * than the two explicit night values checks theme_system. The menu must contain all three
     * theme ids, or the isChecked assignment throws.
     */
    private fun generateMenu(menuId: Int): Menu {
        val popupMenu = PopupMenu(requireContext(), View(requireContext()))
        val menu = popupMenu.menu
        popupMenu.menuInflater.inflate(menuId, menu)
        val checkId: Int = when (PreferenceSettings.getInstance().uiMode) {
            AppCompatDelegate.MODE_NIGHT_NO -> R.id.theme_light
            AppCompatDelegate.MODE_NIGHT_YES -> R.id.theme_dark
            else -> R.id.theme_system
        }
        menu.findItem(checkId).isChecked = true
        return menu
    }

    /**
     * Shows the theme choices in a bottom dialog. The listener applies the picked item through
     * handleUiMode, then uses dismissAllowingStateLoss so a dismiss after state saving does not
     * throw.
     */
    private fun handleDarkModeClick() {
        val fragment = MenuFragmentDialog()
        val menu = generateMenu(R.menu.theme_appearance_menu)
        fragment.attachMenu(menu)

        fragment.attachListener {
            handleUiMode(it)
            fragment.dismissAllowingStateLoss()
        }
        fragment.show(childFragmentManager, "menuBottomDialog")
    }

    /**
     * Acts only on API 23 and above, where battery optimisation exists; on older releases a tap
     * does nothing. If the app is not exempt, it opens the system list of optimisation settings,
     * where the user must find the app. Otherwise it shows a localised snackbar confirming the
     * exemption.
     */
    private fun handleIgnoreBatteryClick() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val powerManager = ContextCompat.getSystemService(requireContext(), PowerManager::class.java)
            if (powerManager != null) {
                val intent = Intent()
                if (!powerManager.isIgnoringBatteryOptimizations(requireContext().packageName)) {
                    Logger.logD("PrefsFragment: App is NOT in white list and system might kill the background service. Go to the settings and add it")
                    intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS
                    startActivity(intent)
                } else {
                    Logger.logD("PrefsFragment: App is in white list and system might not kill the background service. Let user know about this.")
                    // view is null once the fragment's view is destroyed, and the snackbar is then
                    // skipped.
                    view?.let { view ->
                        Snackbar.make(
                            view, "::ignore_battery_optimization_done".localise(
                                LocaleUtils.getInstance()
                            ), Snackbar.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }

    /**
     * Maps the tapped item to an AppCompat night mode, with any unknown id falling back to
     * follow-system. It updates the row's value label from the item title, then saves and applies
     * the mode. setDefaultNightMode recreates started activities when the mode changes, so this
     * screen is rebuilt in the new theme.
     */
    private fun handleUiMode(menuItem: MenuItem) {
        val darkMode = findPreference<TextPreference>(KEY_DARK_MODE)
        val mode: Int = when (menuItem.itemId) {
            R.id.theme_light -> AppCompatDelegate.MODE_NIGHT_NO
            R.id.theme_dark -> AppCompatDelegate.MODE_NIGHT_YES
            else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
        }

        if (darkMode != null) {
            val value = LocaleUtils.getInstance().getString(menuItem.title)
            darkMode.setValueText(value)
        }

        // Saved before the mode is applied, so the recreated fragment's appTypeTitle and
        // generateMenu read the new value.
        PreferenceSettings.getInstance().uiMode = mode
        AppCompatDelegate.setDefaultNightMode(mode)
    }

    /**
     * Asks for confirmation before it wipes the search suggestion history; the negative button
     * only closes the dialog.
     */
    private fun onClearQueriesClick() {
        val builder = AlertDialog.Builder(requireContext(), R.style.SimpleDialogTheme)
        builder.setMessage(LocaleUtils.getInstance().getString(R.string.clear_recent_queries_message))
            .setTitle(LocaleUtils.getInstance().getString(R.string.clear_recent_queries_title))
            .setPositiveButton(
                LocaleUtils.getInstance().getString(R.string.download_dialog_positive),
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Mode 1 is SearchRecentSuggestionsProvider.DATABASE_MODE_QUERIES.
                        // clearHistory removes every stored query for this authority.
                        val suggestions = SearchRecentSuggestions(
                            context,
                            RecentQueriesProvider.AUTHORITY,
                            1
                        )
                        suggestions.clearHistory()
                    }
                    dialog.dismiss()
                })
            .setNegativeButton(
                LocaleUtils.getInstance().getString(R.string.dialog_negative_button),
                DialogInterface.OnClickListener { dialog, which ->
                    if (which == DialogInterface.BUTTON_NEGATIVE) {
                        dialog.dismiss()
                    }
                })
            .show()
    }

    /**
     * Works as a toggle. A registered user is signed out at once, without confirmation, and
     * refreshSignInOutText(false) then removes the row. An unregistered user gets the registration
     * form.
     */
    private fun onSignInClick() {
        val registrationManager = RegistrationManager.getInstance(activity)
        if (registrationManager.isRegistered) {
            registrationManager.forgetRegistration()
            refreshSignInOutText(false)
        } else {
            registrationManager.showRegistrationForm(null)
        }
    }

    /**
     * Does nothing while offline. Otherwise it checks that some activity can handle ACTION_VIEW
     * for the fixed web page and shows a chooser; the check comes first because startActivity
     * throws ActivityNotFoundException when no handler exists.
     */
    private fun onVersionClick() {
        if (connectionExists) {
            val pm = requireActivity().packageManager
            val pdfIntent = Intent(
                Intent.ACTION_VIEW,
                Uri.parse("https://www.vendor.example/")
            )
            if (pdfIntent.resolveActivity(pm) != null) {
                val unspecified = Intent.createChooser(
                    pdfIntent,
                    ""
                )
                startActivity(unspecified)
            } else {
                Logger.logE("ERROR: This device cannot open Intent: no Activity found that can handle Intent.")
            }
        }
    }

    /**
     * For a registered user, titles the row with the localised sign-out text and shows the icon of
     * the first matching registration source, checked in a fixed order. When any source matches,
     * the saved user's names are appended, giving the sign-out text followed by " (first_name
     * last_name)". For an unregistered user, the row is removed instead.
     */
    private fun refreshSignInOutText(isRegistered: Boolean) {
        if (isRegistered) {
            var text = LocaleUtils.getInstance()
                .getString(getString(R.string.account_sign_out))
            // Cleared first, so a user who matches none of the four source checks shows no stale
            // icon.
            mSignIn?.setIcon(null)

            // Set by any of the four sources, not only the ones its name suggests; it only decides
            // whether the name suffix is added.
            var isFacebookOrTwitter = false
            if (RegistrationManager.getInstance(activity).isRegisteredFromFacebook) {
                mSignIn?.setIcon(R.drawable.activity_facebook)
                isFacebookOrTwitter = true
            } else if (RegistrationManager.getInstance(activity).isRegisteredFromTwitter) {
                mSignIn?.setIcon(R.drawable.activity_twitter)
                isFacebookOrTwitter = true
            } else if (RegistrationManager.getInstance(activity).isRegisteredFromGoogle) {
                mSignIn?.setIcon(R.drawable.activity_google_colored)
                isFacebookOrTwitter = true
            } else if (RegistrationManager.getInstance(activity).isRegisteredFromEmail) {
                mSignIn!!.setIcon(
                    changeImageColor(
                        R.drawable.ic_email,
                        ContextCompat.getColor(requireContext(), R.color.accent)
                    )
                )
                isFacebookOrTwitter = true
            }

            if (isFacebookOrTwitter) {
                // When no user object is saved, a fixed fallback label is appended instead of the
                // names.
                text += (if (PreferenceSettings.getInstance()
                        .user != null
                ) " (" + PreferenceSettings.getInstance().user.optString(
                    "first_name"
                ) + " " + PreferenceSettings.getInstance().user.optString(
                    "last_name"
                ) + ")" else "(Unknown User)")
            }

            // Requires the login row to exist in the XML whenever the user is registered.
            mSignIn!!.title = text
        } else if (mSignIn != null) {
            // onResume calls this on every return. Removing a row that is already gone just makes
            // removePreference return false.
            preferenceScreen.removePreference(mSignIn!!)
        }
    }

    /**
     * Like the other switch setups, this requires the row to exist, or the !! throws. The checked
     * state comes from the store, not from the row's own saved value, and the title and summary
     * resource strings are passed through LocaleUtils for translation.
     */
    private fun setupAutoPlay() {
        val autoPlayPreference = findPreference<SwitchPreferenceCompat>(KEY_AUTO_PLAY)!!
        autoPlayPreference.isIconSpaceReserved = false
        autoPlayPreference.isChecked = PlaybackDataStore.getInstance().shouldAutoPlay()
        // onPreferenceChange writes to the same PlaybackDataStore flag that is read above.
        autoPlayPreference.onPreferenceChangeListener = this
        autoPlayPreference.title =
            LocaleUtils.getInstance().getString(autoPlayPreference.title)
        autoPlayPreference.summary =
            LocaleUtils.getInstance().getString(autoPlayPreference.summary)
    }

    /**
     * The row is fully configured first, then removed if the device was offline when the screen
     * was built, so this setting can only be changed from a screen opened while online.
     */
    private fun setupAutoReconnect() {
        val autoReconnectPreference = findPreference<SwitchPreferenceCompat>(KEY_RECONNECT)!!
        autoReconnectPreference.isIconSpaceReserved = false
        autoReconnectPreference.isChecked =
            PlaybackDataStore.getInstance().shouldAutoReconnectOverCellular()
        autoReconnectPreference.onPreferenceChangeListener = this
        autoReconnectPreference.title =
            LocaleUtils.getInstance().getString(autoReconnectPreference.title)
        autoReconnectPreference.summary =
            LocaleUtils.getInstance().getString(autoReconnectPreference.summary)

        if (!connectionExists) {
            preferenceScreen.removePreference(autoReconnectPreference)
        }
    }

    /**
     * Unlike most setups, this tolerates a missing row and translates with the localise extension
     * rather than LocaleUtils.getString; a null title or summary is left as it is. The row stays
     * visible on every API level, but the click handler acts only on API 23 and above.
     */
    private fun setupBatteryIgnore() {

        val batteryPreference = findPreference<Preference>(KEY_BATTERY_IGNORE)
        if (batteryPreference != null) {
            batteryPreference.isIconSpaceReserved = false
            val title = batteryPreference.title
            if (title != null) {
                batteryPreference.title = title.localise(LocaleUtils.getInstance())
            }
            val summary = batteryPreference.summary
            if (summary != null) {
                batteryPreference.summary = summary.localise(LocaleUtils.getInstance())
            }
            batteryPreference.onPreferenceClickListener = this
        }
    }

    /**
     * Requires the row to exist; a null from findPreference throws at the first !!.
     */
    private fun setupClearQueries() {
        mClearQueries = findPreference(KEY_CLEAR_QUERIES)
        mClearQueries!!.isIconSpaceReserved = false
        mClearQueries!!.title = LocaleUtils.getInstance().getString(mClearQueries!!.title)
        mClearQueries!!.onPreferenceClickListener = this
    }

    /**
     * The value label shows the saved theme through appTypeTitle; for example, uiMode
     * MODE_NIGHT_YES shows the app_theme_dark string. handleUiMode later updates the same label
     * when the user picks another theme.
     */
    private fun setupDarkMode() {
        val darkMode = findPreference<TextPreference>(KEY_DARK_MODE)
        darkMode?.let {
            it.isIconSpaceReserved = false
            it.onPreferenceClickListener = this
            it.title = LocaleUtils.getInstance().getString(it.title)
            it.summary = LocaleUtils.getInstance().getString(it.summary)
            val darkModeTitle =
                LocaleUtils.getInstance().getString(appTypeTitle())
            it.setValueText(darkModeTitle)
        }
    }

    /**
     * The row stays only if client features are loaded, downloads are enabled in them (queried
     * with false), and the device was online at screen creation. Any failed check removes it.
     */
    private fun setupDownloading() {
        val wifiPreference = findPreference<SwitchPreferenceCompat>(KEY_DOWNLOAD)!!
        wifiPreference.isIconSpaceReserved = false
        wifiPreference.isChecked = PreferenceSettings.getInstance().downloadViaWifi
        wifiPreference.onPreferenceChangeListener = this
        wifiPreference.title =
            LocaleUtils.getInstance().getString(wifiPreference.title)

        if (SollavoDataStore.getInstance().clientFeatures == null || !SollavoDataStore.getInstance().clientFeatures.isDownloadsEnabled(
                false
            ) || !connectionExists
        )
            preferenceScreen.removePreference(wifiPreference)
    }

    /**
     * The checked state is read through shouldPlayOnHeadsetUnplugged, while onPreferenceChange
     * writes through setHeadsetPlugged on the same settings object.
     */
    private fun setupHeadset() {
        val headsetPref = findPreference<SwitchPreferenceCompat>(KEY_HEADSET)!!
        headsetPref.isIconSpaceReserved = false
        headsetPref.isChecked =
            PreferenceSettings.getInstance().shouldPlayOnHeadsetUnplugged()
        headsetPref.onPreferenceChangeListener = this
        headsetPref.title = LocaleUtils.getInstance().getString(headsetPref.title)
        headsetPref.summary = LocaleUtils.getInstance().getString(headsetPref.summary)
    }

    /**
     * The row stays only in personalised mode with a registered user; missing client features
     * count as not personalised. onResume then runs refreshSignInOutText, which sets the final
     * title and icon.
     */
    private fun setupLogin() {
        mSignIn = findPreference(KEY_LOGIN)
        if (mSignIn != null) {
            mSignIn!!.isIconSpaceReserved = false
            mSignIn!!.title = LocaleUtils.getInstance().getString(mSignIn!!.title)
            mSignIn!!.onPreferenceClickListener = this
            val isPersonalizedMode = SollavoDataStore.getInstance().clientFeatures?.isPersonalizedMode ?: false
            if (!isPersonalizedMode || !RegistrationManager.getInstance(activity).isRegistered) {
                preferenceScreen.removePreference(mSignIn!!)
            }
        }
    }

    /**
     * The push row is removed when offline, before its title is localised, or when push is
     * unsupported. Otherwise GcmRegisterUtils is created and the switch shows its current push
     * state.
     */
    private fun setupPush() {
        // Any exception is only logged, and the push row then stays as loaded from XML. Null client
        // features count as push not supported.
        try {
            val isPushSupported: Boolean =
                SollavoDataStore.getInstance().clientFeatures?.isPushEnabled ?: false
            val push = findPreference<SwitchPreferenceCompat>(KEY_NOTIFICATION)

            if (push != null) {
                if (!connectionExists) {
                    preferenceScreen.removePreference(push)
                    return
                }

                push.title = LocaleUtils.getInstance().getString(push.title)
                push.isIconSpaceReserved = false

                if (!isPushSupported) {
                    preferenceScreen.removePreference(push)
                    return
                }

                // A null activity passes through the nullable cast. A host that is not an
                // AppCompatActivity throws ClassCastException, which the catch below logs.
                mGcmUtils = GcmRegisterUtils(activity as AppCompatActivity?)
                mPushEnabled = mGcmUtils!!.isPushEnabled
                push.isChecked = mPushEnabled
                push.onPreferenceChangeListener = this
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Null client features surface as a NullPointerException from the platform-typed getter and
     * count as reporting disabled. The title is localised either way, but the row is removed
     * unless reporting is enabled and the device was online.
     */
    private fun setupSendReport() {
        val isReportEnabled: Boolean = try {
            SollavoDataStore.getInstance().clientFeatures.isSendLogEnabled
        } catch (e: NullPointerException) {
            false
        }
        val reportSend = findPreference<Preference>(KEY_REPORT)!!
        reportSend.isIconSpaceReserved = false
        reportSend.title = LocaleUtils.getInstance().getString(reportSend.title)

        if (isReportEnabled && connectionExists) {
            reportSend.onPreferenceClickListener = this
        } else {
            preferenceScreen.removePreference(reportSend)
        }
    }

    /**
     * The title is the localised user_id format with the client id filled in; for example, a
     * format "ID: %s" with client id 42 gives "ID: 42". A missing model or an empty id removes the
     * row.
     */
    private fun setupUserId() {
        mUserIdPref = findPreference(KEY_USER_ID)
        if (mUserIdPref != null) {
            mUserIdPref!!.isIconSpaceReserved = false
            val model = SollavoDataStore.getInstance().getClientModel(false)
            if (model != null && !TextUtils.isEmpty(model.clientId)) {
                val userIdPin = LocaleUtils.getInstance().getString(context, R.string.user_id)
                val clientId = model.clientId
                mUserIdPref!!.title = String.format(userIdPin, clientId)
            } else {
                preferenceScreen.removePreference(mUserIdPref!!)
            }
        }
    }

    /**
     * Fills the version format string with Utils.getVersionName(); the lint suppression silences
     * the format-argument check on that string. A tap opens the web page and logs analytics.
     */
    @SuppressLint("StringFormatInvalid")
    private fun setupVersion() {
        val version = findPreference<Preference>(KEY_VERSION)!!
        version.isIconSpaceReserved = false
        val versionFormat = LocaleUtils.getInstance().getString(context, R.string.version)
        version.title = String.format(versionFormat, Utils.getVersionName())
        version.onPreferenceClickListener = this
        version.summary = LocaleUtils.getInstance().getString(version.summary)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.prefs)

        // Must run before the setup calls, since setupAutoReconnect, setupPush, setupSendReport
        // and setupDownloading read it. It is never refreshed, so rows removed while offline stay
        // gone until the fragment is recreated.
        connectionExists = ConnectionListener.getInstance().checkConnection()
        setupLogin()
        setupBatteryIgnore()
        setupVersion()
        setupAutoPlay()
        setupDarkMode()
        setupHeadset()
        setupAutoReconnect()
        setupPush()
        setupSendReport()
        setupUserId()
        setupDownloading()
        setupClearQueries()
    }

    /**
     * Adds PrefDivider only in light mode. In dark mode onCreateView also strips every decoration,
     * so dark mode shows no dividers at all.
     */
    override fun onCreateRecyclerView(
        inflater: LayoutInflater, parent: ViewGroup,
        savedInstanceState: Bundle?
    ): RecyclerView {
        val rv = super.onCreateRecyclerView(inflater, parent, savedInstanceState)
        if (!PreferenceSettings.getInstance().isDarkMode) {
            rv.addItemDecoration(PrefDivider(context))
        }
        return rv
    }

    /**
     * In dark mode, clears the built-in divider and then removes every item decoration.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        if (PreferenceSettings.getInstance().isDarkMode) {
            setDivider(null)
            setDividerHeight(0)

            // remove any existing decorators
            while (listView.itemDecorationCount > 0) {
                // Always removes index 0, because the remaining decorations shift down after each
                // removal.
                listView.removeItemDecorationAt(0)
            }
        }
        return view
    }

    /**
     * Writes each switch's new value to its backing store and mostly logs it to analytics; every
     * handled key is a switch, so newValue is a Boolean. It always returns true, so the switch
     * accepts the change, and unknown keys are ignored.
     */
    override fun onPreferenceChange(preference: Preference, newValue: Any): Boolean {
        when (preference.key) {
            KEY_NOTIFICATION -> {
                mPushEnabled = newValue as Boolean
                // With no GcmRegisterUtils the live value counts as false. Turning push on then
                // differs from it, but the let below is skipped, so only analytics records the
                // change.
                val actualValue = mGcmUtils?.isPushEnabled ?: false
                // Check current push status from Gcm Utils and update Gcm only if push status was changed
                if (actualValue != mPushEnabled) {
                    mGcmUtils?.let {
                        it.isPushEnabled = mPushEnabled
                        val clientFeatures = SollavoDataStore.getInstance().clientFeatures
                        // Registers or unregisters with the push service using ids from client
                        // features. clientFeatures is non-null here because setupPush creates
                        // mGcmUtils only after client features reported push support.
                        it.checkGcm(clientFeatures.pushRegId, clientFeatures.pushSenderId)
                    }

                }
                AnalyticsHelper.settingAllowPush(mPushEnabled)
            }

            KEY_HEADSET -> {
                PreferenceSettings.getInstance()
                    .setHeadsetPlugged(newValue as Boolean)
                AnalyticsHelper.settingPlayOnHeadsetUnplugged(newValue)
            }

            KEY_DOWNLOAD -> PreferenceSettings.getInstance()
                .setDownloadViaWifi(newValue as Boolean)

            KEY_RECONNECT -> {
                PlaybackDataStore.getInstance()
                    .setShouldAutoReconnectOverCellular(newValue as Boolean)
                AnalyticsHelper.settingAllowConnection(newValue)
            }

            KEY_AUTO_PLAY -> {
                PlaybackDataStore.getInstance()
                    .setShouldAutoPlay(newValue as Boolean)
                AnalyticsHelper.settingPlayOnLaunch(newValue)
            }

            else -> {

            }
        }
        return true
    }

    /**
     * Dispatches taps by key; any other key does nothing. It always returns true, which marks the
     * click as handled.
     */
    override fun onPreferenceClick(preference: Preference): Boolean {
        when (preference.key) {
            KEY_LOGIN -> onSignInClick()

            KEY_DARK_MODE -> handleDarkModeClick()

            KEY_VERSION -> {
                onVersionClick()
                // This analytics call runs even when onVersionClick did nothing because the device
                // was offline.
                AnalyticsHelper.settingVersionClick(505005L)
            }

            KEY_BATTERY_IGNORE -> {
                handleIgnoreBatteryClick()
            }

            KEY_CLEAR_QUERIES -> {
                onClearQueriesClick()
                AnalyticsHelper.settingClearSuggestions()
            }

            KEY_REPORT -> {
                onSendReport()
                AnalyticsHelper.settingSendReportClick()
            }
        }
        return true
    }

    /**
     * Runs after onCreatePreferences, so mSignIn is already set. Re-reading here picks up
     * registration changes made while the screen was hidden, for example in the registration form.
     */
    override fun onResume() {
        super.onResume()
        isRegistered = RegistrationManager.getInstance(activity).isRegistered
        refreshSignInOutText(isRegistered)
    }

    /**
     * Uses the same mode mapping as generateMenu but returns a string resource id; any other mode
     * maps to the system theme title.
     */
    private fun appTypeTitle(): Int {
        return when (PreferenceSettings.getInstance().uiMode) {
            AppCompatDelegate.MODE_NIGHT_NO -> R.string.app_theme_light
            AppCompatDelegate.MODE_NIGHT_YES -> R.string.app_theme_dark
            else -> R.string.app_theme_system
        }
    }

    /**
     * Opens ReportProblemActivity with no extras; it is reachable only when setupSendReport kept
     * the row.
     */
    private fun onSendReport() {
        val intent = Intent(context, ReportProblemActivity::class.java)
        startActivity(intent)
    }

    /**
     * Each key must match an android:key in R.xml.prefs, because findPreference and both when
     * dispatches look rows up by these strings.
     */
    companion object {

        private const val TAG = "PrefsFragment"

        private const val KEY_LOGIN = "pref_login"

        private const val KEY_DARK_MODE = "pref_dark_mode"

        private const val KEY_AUTO_PLAY = "pref_auto_play"

        private const val KEY_HEADSET = "pref_headset"

        private const val KEY_NOTIFICATION = "pref_notification"

        private const val KEY_RECONNECT = "pref_reconnect"

        private const val KEY_DOWNLOAD = "pref_wifi_downloading"

        private const val KEY_VERSION = "pref_version"

        private const val KEY_REPORT = "pref_report"

        private const val KEY_USER_ID = "pref_user_id"

        private const val KEY_BATTERY_IGNORE = "pref_ignore_battery"

        private const val KEY_CLEAR_QUERIES = "pref_clear_queries"
    }
}
