package com.valnofen.appshell.adapters

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import com.valnofen.english.AppHarness
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity

// Bridge calls whose answer waits on the device's part: post, play the device, then read the answer.

internal fun AppHarness.post(id: String, module: String, action: String, params: String = "{}") =
    send("""{"module":"$module","action":"$action","callbackId":"$id","params":$params}""")

/**
 * Waits for the script that answers id, then parses the JSON between the prefix and the closing
 * ");".
 */
internal fun AppHarness.answer(id: String, timeoutMs: Long = 10_000): JsonObject {
    // The prefix must match the app's answer script character for character.
    val head = "window.AppShell && AppShell._callback(\"$id\", "
    check(waitUntil(timeoutMs) { scripts.any { it.startsWith(head) } }) { "no answer to $id" }
    return Json.parseToJsonElement(scripts.first { it.startsWith(head) }.removePrefix(head).removeSuffix(");")).jsonObject
}

/** Answers the activity that the app started for a result, as the other app would; returns what was started. */
internal fun AppHarness.reply(resultCode: Int, data: Intent?): ShadowActivity.IntentForResult {
    val shadow = shadowOf(activity)
    // The activity is started after the bridge call is handled, so the test waits for it.
    check(waitUntil { shadow.peekNextStartedActivityForResult() != null }) { "nothing started for a result" }
    val started = shadow.nextStartedActivityForResult
    shadow.receiveResult(started.intent, resultCode, data)
    return started
}

/** Answers the activity's last permission request as the system's dialog does, granting or denying it all. */
internal fun AppHarness.answerPermissions(granted: Boolean): ShadowActivity.PermissionsRequest {
    val request = shadowOf(activity).lastRequestedPermission
    // The grant is also recorded on the application, so later permission checks agree with the
    // answer.
    if (granted) shadowOf(activity.application).grantPermissions(*request.requestedPermissions)
    val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    // The result arrives the way Activity receives permission results, under the
    // requestPermissions tag with these two extras.
    shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
        Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", request.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(request.requestedPermissions.size) { result }))
    return request
}
