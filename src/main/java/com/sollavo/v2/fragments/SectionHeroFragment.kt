/*
 * Shows one hero item as an image with a title and subtitle, and passes taps on the image or on
 * the whole view to a callback supplied by the caller. Data arrives through setImage and views
 * through onViewCreated, in either order. Both call fillData, which renders only once the
 * viewInitialized and heroItemSet flags are both true. onDestroyView clears viewInitialized so a
 * later setImage does not touch stale views, while the stored item survives and is drawn again
 * when the view is recreated.
 */
package com.sollavo.v2.fragments

import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.sollavo.core.models.section.HeroItem
import com.sollavo.core.utils.Logger
import com.bralevio.v2.rc.R

class SectionHeroFragment : Fragment() {
    private var viewInitialized = false
    private var heroItemSet = false
    private lateinit var title: TextView
    private lateinit var subtitle: TextView
    private lateinit var detailsImage: ImageView
    /**
     * Empty means no image is available; loadImage then uses the placeholder drawable.
     */
    private var imageUrl = ""
    private var heroItem: HeroItem? = null
    private var click: ((HeroItem) -> Unit)? = null
    /**
     * Stays FIT_CENTER until setImage supplies a scale type.
     */
    private var scale: ImageView.ScaleType = ImageView.ScaleType.FIT_CENTER

    private fun fillData() {
        // Both flags are needed because setImage may run before the lateinit views exist or after
        // the view has been destroyed.
        if (viewInitialized && heroItemSet) {
            Logger.logD("ScrollHero: fill data")

            loadImage()
            fillText()
        } else {
            Logger.logD("ScrollHero: viewsInitialized: $viewInitialized, heroItemSet: $heroItemSet")
        }
    }

    private fun fillText() {
        heroItem?.let {heroItem ->
            val titleValue = heroItem.title
            val detailsValue = heroItem.subtitle

            // When both values are empty, both labels are cleared. Otherwise only the non-empty
            // one is written, so a single empty value leaves that label showing whatever text it
            // already had.
            if(titleValue.isNullOrEmpty() && detailsValue.isNullOrEmpty()){
                title.text = ""
                subtitle.text = ""
            } else {
                if(!titleValue.isNullOrEmpty()) title.text = titleValue
                if(!detailsValue.isNullOrEmpty()) subtitle.text = detailsValue
            }
        }
    }

    private fun initViews(view: View) {
        detailsImage = view.findViewById(R.id.detailsImage)
        title = view.findViewById(R.id.hero_title)
        subtitle = view.findViewById(R.id.hero_subtitle)

        viewInitialized = true

        Logger.logD("ScrollHero: init views")
    }

    private fun layout(): Int = R.layout.layout_image_fragment

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(layout(), container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewInitialized = false
    }

    private fun loadImage() {
        // The ImageView's own scale type is set first and then mapped to a Glide transform below.
        detailsImage.scaleType = scale

        if(imageUrl.isEmpty()){
            detailsImage.setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.album_cover_placeholder))
        } else {
            Glide.with(requireContext())
                    .load(Uri.parse(imageUrl)).run {
                        // Only CENTER_INSIDE and CENTER_CROP get their own Glide transform; every
                        // other scale type, including CENTER and MATRIX, loads with fitCenter.
                        when(scale) {
                            ImageView.ScaleType.CENTER_INSIDE -> {
                                centerInside()
                            }
                            ImageView.ScaleType.FIT_CENTER -> {
                                fitCenter()
                            }
                            ImageView.ScaleType.FIT_START, ImageView.ScaleType.FIT_END, ImageView.ScaleType.FIT_XY -> {
                                fitCenter()
                            }
                            ImageView.ScaleType.CENTER -> {
                                fitCenter()
                            }
                            ImageView.ScaleType.CENTER_CROP -> {
                                centerCrop()
                            }
                            ImageView.ScaleType.MATRIX -> {
                                fitCenter()
                            }
                            else -> {
                                fitCenter()
                            }
                        }
                    }
                    .into(detailsImage)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        initViews(view)

        // Both listeners read click and heroItem at tap time, so a later setImage changes what is
        // delivered, and a tap before setImage does nothing.
        detailsImage.setOnClickListener {
            click?.let { clickEvent ->
                heroItem?.let { clickEvent(it) }
            }
        }

        view.setOnClickListener {
            click?.let { clickEvent ->
                heroItem?.let { clickEvent(it) }
            }
        }

        fillData()
    }

    fun setImage(heroItem: HeroItem, scale: ImageView.ScaleType, click: (HeroItem) -> Unit) {
        Logger.logD("ScrollHero: Set hero item")

        this.heroItem = heroItem
        imageUrl = heroItem.url
        this.scale = scale
        this.click = click
        // heroItemSet is set before fillData, so this call draws at once if the view already
        // exists.
        heroItemSet = true

        fillData()
    }
}
