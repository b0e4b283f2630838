// Stand-in for Play's in-app review, which needs the Play Store app: the flow is granted at once,
// and launching it only logs, as the real one shows nothing when Play decides not to.
package com.google.android.play.core.review

import android.app.Activity
import android.content.Context
import android.util.Log
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class ReviewInfo

interface ReviewManager {
    fun requestReviewFlow(): Task<ReviewInfo>
    fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void>
}

object ReviewManagerFactory {
    /**
     * The context is unused in this stub, whereas the real factory builds its manager from it.
     */
    fun create(context: Context): ReviewManager = object : ReviewManager {
        override fun requestReviewFlow(): Task<ReviewInfo> = Tasks.forResult(ReviewInfo())

        override fun launchReviewFlow(activity: Activity, reviewInfo: ReviewInfo): Task<Void> {
            Log.i("ReviewManager", "review flow launched on ${activity.javaClass.simpleName}")
            return Tasks.forResult(null)
        }
    }
}
