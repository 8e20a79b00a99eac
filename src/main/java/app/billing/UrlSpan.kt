/*
 * Clickable text span that opens its URL in another app.
 */
package app.billing

import android.content.Intent
import android.net.Uri
import android.text.style.ClickableSpan
import android.view.View

class UrlSpan(val url: String) : ClickableSpan() {
    override fun onClick(widget: View) {
        // runCatching drops the failure when no app can handle the URL. NEW_TASK lets a context
        // that is not an activity start it.
        runCatching {
            widget.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}
