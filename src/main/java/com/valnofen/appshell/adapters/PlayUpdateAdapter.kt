package com.valnofen.appshell.adapters

import android.app.Activity

import com.valnofen.appshell.PlayStoreUpdateCheckConfig
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Play In-App Updates check.
 *
 * Calls [AppUpdateManager.getAppUpdateInfo] and, when an update is available:
 *  - Launches the appropriate Play update flow (immediate or flexible based on [PlayStoreUpdateCheckConfig.priorityImmediateThreshold])
 *  - Passes an [UpdateInfo] to the result callback
 *
 * When no update is available, the update type is not allowed, or anything fails,
 * the result callback gets null.
 */
internal object PlayUpdateAdapter {

    data class UpdateInfo(
        val availableVersionCode: Int,
        val priority: Int,
        val updateType: Int,
    )

    /**
     * Must differ from other request codes the host routes through onActivityResult, such as
     * QRCodeAdapter.REQUEST_CODE.
     */
    const val UPDATE_REQUEST_CODE = 42449

    fun checkForUpdate(
        activity: Activity,
        config: PlayStoreUpdateCheckConfig,
        onResult: (UpdateInfo?) -> Unit,
    ) {
        val appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                handleUpdateInfo(onResult, config, appUpdateManager, activity, appUpdateInfo)
            }
            .addOnFailureListener { onResult(null) }
    }

    private fun handleUpdateInfo(
        onResult: (UpdateInfo?) -> Unit,
        config: PlayStoreUpdateCheckConfig,
        appUpdateManager: AppUpdateManager,
        activity: Activity,
        appUpdateInfo: AppUpdateInfo,
    ) {
        if (appUpdateInfo.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE) {
            onResult(null)
            return
        }

        val priority = appUpdateInfo.updatePriority()
        // The threshold is inclusive: with a threshold of 4, priority 4 gives IMMEDIATE and
        // priority 3 gives FLEXIBLE.
        val updateType = if (priority >= config.priorityImmediateThreshold) {
            AppUpdateType.IMMEDIATE
        } else {
            AppUpdateType.FLEXIBLE
        }

        // There is no fallback to the other update type; a disallowed type yields null.
        if (!appUpdateInfo.isUpdateTypeAllowed(updateType)) {
            onResult(null)
            return
        }

        try {
            appUpdateManager.startUpdateFlowForResult(
                appUpdateInfo, updateType, activity, UPDATE_REQUEST_CODE
            )

            // This reports the flow as launched, not the update as installed. The outcome comes
            // back through the activity result under UPDATE_REQUEST_CODE.
            onResult(UpdateInfo(appUpdateInfo.availableVersionCode(), appUpdateInfo.updatePriority(), updateType))
        } catch (e: Exception) {
            // A launch failure still answers the caller, so each check calls onResult once.
            onResult(null)
        }
    }

}
