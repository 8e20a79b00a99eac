package com.valnofen.appshell.adapters

import android.app.Activity
import com.valnofen.appshell.JSBridge
import com.valnofen.appshell.jsonObj
import com.google.android.play.core.review.ReviewManagerFactory
import kotlinx.serialization.json.put

/**
 * Handles the `store` bridge namespace with Play In-App Review.
 *
 * The review call needs a live `Activity` to display the review sheet,
 * taken from [hostActivity]. If [hostActivity] is null, `requestReview`
 * resolves to `{ supported: false }`.
 */
class StoreReviewAdapter : ShellAdapter {

    override fun register(bridge: JSBridge) {
        val ctx = bridge.applicationContext

        // --- requestReview
        bridge.registerHandler("store", "requestReview") { _, callback ->
            val activity = hostActivity
            // Without a host activity there is nothing to show the review sheet on, so the call
            // reports unsupported instead of failing.
            if (activity == null) {
                callback(jsonObj { put("supported", false) })
                return@registerHandler
            }

            try {
                // The factory gets the application context so the manager does not hold onto a
                // short-lived context.
                val appCtx = ctx.applicationContext ?: ctx
                val manager = ReviewManagerFactory.create(appCtx)
                val flowTask = manager.requestReviewFlow()
                // The callback fires once, from whichever listener finishes: an error object if
                // the flow request fails, otherwise ok after launch.
                flowTask.addOnCompleteListener { request ->
                    if (!request.isSuccessful) {
                        callback(
                            jsonObj {
                                put(
                                    "error",
                                    request.exception?.message ?: "review_flow_failed"
                                )
                            }
                        )
                        return@addOnCompleteListener
                    }

                    val reviewInfo = request.result
                    val launchTask = manager.launchReviewFlow(activity, reviewInfo)
                    // Completion here does not reveal whether the user actually left a review, so
                    // only ok is reported.
                    launchTask.addOnCompleteListener {
                        // Resolves with `{ ok: true }` once the flow completes.
                        callback(jsonObj { put("ok", true) })
                    }
                }
            } catch (e: Exception) {
                // Only exceptions thrown while setting up the request land here; failures inside
                // the tasks are reported by the listeners.
                callback(
                    jsonObj {
                        put("error", e.message ?: "exception")
                    }
                )
            }
        }
    }

    companion object {
        /**
         * The host activity that the Play In-App Review sheet is displayed on.
         */
        @Volatile
        var hostActivity: Activity? = null
    }
}
