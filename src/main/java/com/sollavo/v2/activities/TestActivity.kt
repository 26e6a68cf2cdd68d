/*
 * Shows a test screen whose buttons exercise ad display, two other activities and a dialog.
 * onCreate inflates the layout, binds the views, and fetches an ad into the native ad view when
 * the client features supply an ads model. One button opens the preroll image activity with a
 * fixed duration and image, and another opens the premium podcasts activity with title and
 * description extras. The dialog button shows a non-cancelable dialog, keeps it in testDialog and
 * finishes the activity one second later. onStop and a five-second callback both dismiss that
 * dialog only if it is still showing.
 */
package com.sollavo.v2.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.button.MaterialButton
import com.sollavo.core.clients.SollavoDataStore
import com.sollavo.v2.presenters.PremiumPodcastPresenter
import com.sollavo.v2.view.NativeAdView
import com.bralevio.v2.rc.R

class TestActivity : TrackableActivity() {

    /**
     * Holds the dialog most recently shown, so that onStop and the delayed callback can dismiss
     * it; it stays null until the dialog button is pressed.
     */
    private var testDialog: AlertDialog? = null

    private lateinit var showBtn: MaterialButton
    private lateinit var loadBtn180: MaterialButton
    private lateinit var loadBtn216: MaterialButton
    private lateinit var adActivityTest: MaterialButton
    private lateinit var activityTest: MaterialButton
    private lateinit var showDialogBtn: MaterialButton
    private lateinit var adView: NativeAdView

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and reading
     * a lateinit field before it is assigned throws.
     */
    private fun initViews() {
        adView = findViewById(R.id.adView)
        showBtn = findViewById(R.id.showBtn)
        loadBtn180 = findViewById(R.id.loadBtn180)
        loadBtn216 = findViewById(R.id.loadBtn216)
        adActivityTest = findViewById(R.id.adActivityTest)
        activityTest = findViewById(R.id.activityTest)
        showDialogBtn = findViewById(R.id.showDialogBtn)
    }

    override val scrollView: RecyclerView? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_test)

        initViews()

        // The ad is fetched only when the client features include an ads model; otherwise the ad
        // view gets no model and makes no request.
        val adsModel = SollavoDataStore.getInstance().clientFeatures.featureAds
        if (adsModel != null) {
            adView.attachAdsModel(adsModel)
            adView.fetchAd()
        }

        loadBtn216.setOnClickListener {
            showBtn.backgroundTintList = ContextCompat.getColorStateList(this, R.color.accent)
        }
        showBtn.setOnClickListener {

        }

        adActivityTest.setOnClickListener {
            val intent = Intent(this, PrerollImageActivity::class.java)
            // These extras use literal keys, so the receiving activity must read the same strings.
            intent.putExtra("PREROLL_DURATION_KEY", 10)
            intent.putExtra(
                "PREROLL_IMAGE_URL_KEY",
                "https://static.toiimg.com/thumb/72975551.cms?width=680&height=512&imgsize=881753"
            )
            startActivity(intent)
        }

        activityTest.setOnClickListener {
            startActivity(
                Intent(this, PremiumPodcastsActivity::class.java).putExtra(
                    PremiumPodcastPresenter.PREMIUM_TITLE_KEY,
                    "TEST NAME"
                ).putExtra(
                    PremiumPodcastPresenter.PREMIUM_DESCRIPTION_KEY,
                    "TEST DESCRIPTION"
                )
            )
        }

        showDialogBtn.setOnClickListener {
            testDialog = AlertDialog.Builder(this, R.style.SimpleDialogTheme)
                .setCancelable(false)
                .setTitle("This is title")
                .setMessage("This is message")
                .setPositiveButton("OK") { dialogInterface, i ->
                    dialogInterface.dismiss()
                }.show()

            // Handlers on the main looper are not tied to this activity's lifecycle, so both
            // callbacks still run after finish.
            Handler(Looper.getMainLooper()).postDelayed({
                finish()
            }, 1000)

            Handler(Looper.getMainLooper()).postDelayed({
                testDialog?.apply {
                    if (isShowing) {
                        dismiss()
                    }
                }
            }, 5000)

        }
    }

    /**
     * Finishing one second after the dialog appears triggers onStop, which dismisses the dialog so
     * its window does not outlive the activity; the five-second callback then sees isShowing
     * false.
     */
    override fun onStop() {
        super.onStop()
        testDialog?.apply {
            if (isShowing) {
                dismiss()
            }
        }
    }
}
