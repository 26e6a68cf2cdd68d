/*
 * Tracks one favorite model's like or dislike rating and reports it to a listener. setFavModel
 * loads the model's likeStatus and notifies the listener without a message. changeLikeState picks
 * a toast string into resId, toggles the rating and passes the model and rating to the
 * FavoritesManager singleton, but it does not notify the listener, so callers call manageLikeState
 * afterwards.
 */
package com.sollavo.core.clients

import com.sollavo.core.models.Rating
import com.bralevio.v2.rc.R

class LikeDislikeManager(private val listener: LikeDislikeManagerListener) {
    var mState: Rating? = null
    private var mFavModel: FavoritesManager.IFavoriteModel? = null
    var resId = 0

    fun getFavModel(): FavoritesManager.IFavoriteModel? = mFavModel

    fun setFavModel(favModel: FavoritesManager.IFavoriteModel) {
        mFavModel = favModel
        mState = favModel.likeStatus
        manageLikeState(false)
    }

    private fun addModelState() {
        FavoritesManager.getInstance().also { manager ->
            mFavModel?.let {
                manager.manage(it, mState)
            }
        }
    }

    /**
     * The order of the branches matters. A current LIKE always gives the removed text, even when
     * newState is DISLIKE. If no branch matches, as when DISLIKE is pressed on DISLIKE, resId
     * keeps its previous value.
     */
    private fun manageToast(newState: Rating): Int {
        when {
            mState === Rating.LIKE -> resId = R.string.toast_favorite_removed
            newState === Rating.LIKE -> resId = R.string.toast_favorite_added
            mState !== Rating.DISLIKE && newState === Rating.DISLIKE -> resId = R.string.toast_thanks_for_feedback
        }
        return resId
    }

    fun changeLikeState(newState: Rating) {
        manageToast(newState)
        when (newState) {
            Rating.LIKE -> mState = if (mState == Rating.LIKE) Rating.UNLIKE else Rating.LIKE
            else -> mState = if (mState == Rating.DISLIKE) Rating.UNDISLIKE else Rating.DISLIKE
        }
        addModelState()
    }

    fun manageLikeState(withMessage: Boolean = true) {
        listener.onManagedLikeState(mState, withMessage)
    }

    interface LikeDislikeManagerListener {
        fun onManagedLikeState(mState: Rating?, withMessage: Boolean)
    }
}
