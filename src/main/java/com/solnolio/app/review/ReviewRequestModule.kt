/*
 * Exposes the Google Play in-app review flow to React Native JavaScript as a promise-returning
 * method. It asks Play for review info, launches the flow on the current activity with it, and
 * settles the promise once the flow completes or the request fails.
 */
package com.solnolio.app.review

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewException
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManagerFactory

class ReviewRequestModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
    /**
     * JavaScript finds this module under the name "RNReviewRequest".
     */
    override fun getName() = NAME

    @ReactMethod
    fun requestReview(promise: Promise) {
        val manager = ReviewManagerFactory.create(reactApplicationContext)
        val task: Task<ReviewInfo> = manager.requestReviewFlow()
        task.addOnCompleteListener { task ->
            if (task.isSuccessful) {
                val reviewInfo = task.result
                val activity = reactApplicationContext.currentActivity!!
                val flow = manager.launchReviewFlow(activity, reviewInfo)
                // The flow listener resolves with null without checking the flow's outcome, so
                // JavaScript learns only that the flow ended.
                flow.addOnCompleteListener {
                    promise.resolve(null)
                }
            } else {
                // The review error code is turned into a string and becomes the rejection code,
                // alongside the exception itself.
                val reviewErrorCode = (task.exception!! as ReviewException).errorCode
                promise.reject(reviewErrorCode.toString(), task.exception)
            }
        }
    }

    companion object {
        private const val NAME = "RNReviewRequest"
    }
}
