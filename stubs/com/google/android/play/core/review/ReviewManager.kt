// Stand-in for Play In-App Review (app store, not available here): the review flow answered through real Tasks.
// The request succeeds with a ReviewInfo unless a test sets PlayReviewStore.requestReviewFlowErrorCode; the launch
// completes, as the store does whether or not it shows a card.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

interface ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo>

    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?>
}

object ReviewManagerFactory {
    @JvmStatic
    fun create(context: Context): ReviewManager = StoreReviewManager(context.packageName)
}

/** The store's answer to a review request, for the app's package. */
class ReviewInfo internal constructor(val packageName: String)

class ReviewException(val errorCode: Int) : RuntimeException("Review flow failed with error code $errorCode")

/** What the store answers, set by tests. */
object PlayReviewStore {
    /** When set, requestReviewFlow fails with a ReviewException of this code. */
    @Volatile
    var requestReviewFlowErrorCode: Int? = null

    private val launched = mutableListOf<ReviewInfo>()

    /** The review flows launched, oldest first. */
    @Synchronized
    fun launchedReviewFlows(): List<ReviewInfo> = launched.toList()

    @Synchronized
    fun reset() {
        requestReviewFlowErrorCode = null
        launched.clear()
    }

    @Synchronized
    internal fun recordLaunch(reviewInfo: ReviewInfo) {
        launched.add(reviewInfo)
    }
}

private class StoreReviewManager(private val packageName: String) : ReviewManager {
    override fun requestReviewFlow(): Task<ReviewInfo> {
        PlayReviewStore.requestReviewFlowErrorCode?.let { errorCode ->
            return Tasks.forException(ReviewException(errorCode))
        }
        return Tasks.forResult(ReviewInfo(packageName))
    }

    override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void?> {
        PlayReviewStore.recordLaunch(reviewInfo)
        return Tasks.forResult(null)
    }
}
