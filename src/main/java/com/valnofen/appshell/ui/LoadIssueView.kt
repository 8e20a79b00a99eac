/*
 * Shows a full-screen, centred error panel for a failed page load: a bold title and a grey message
 * chosen from string resources by the load issue, followed by a retry button. Both the button and
 * the static onRetryClick call the same onRetry callback, so the caller decides what a retry does.
 */
package com.valnofen.appshell.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.valnofen.appshell.R
import com.valnofen.appshell.ShellWebView

@SuppressLint("ViewConstructor")
internal class LoadIssueView(
    context: Context,
    private val issue: ShellWebView.LoadIssue,
    private val onRetry: () -> Unit,
) : LinearLayout(context) {

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        // setPadding takes raw pixels, so this padding of 64 is not scaled by screen density; the
        // same holds for the margins below.
        setPadding(64, 64, 64, 64)
        setBackgroundColor(Color.WHITE)

        val titleView = TextView(context).apply {
            // Both whens are used as values with no else branch, so together they must cover every
            // LoadIssue value; a new value needs a branch in each.
            text = when (issue) {
                ShellWebView.LoadIssue.Network -> context.getString(R.string.appshell_issue_network_title)
                ShellWebView.LoadIssue.NotFound -> context.getString(R.string.appshell_issue_notfound_title)
                ShellWebView.LoadIssue.Failed -> context.getString(R.string.appshell_issue_failed_title)
            }
            textSize = 22f
            // Passing the current typeface keeps its family and only adds bold.
            setTypeface(typeface, Typeface.BOLD)
            gravity = Gravity.CENTER
        }
        addView(titleView)

        val bodyView = TextView(context).apply {
            text = when (issue) {
                ShellWebView.LoadIssue.Network -> context.getString(R.string.appshell_issue_network_message)
                ShellWebView.LoadIssue.NotFound -> context.getString(R.string.appshell_issue_notfound_message)
                ShellWebView.LoadIssue.Failed -> context.getString(R.string.appshell_issue_failed_message)
            }
            textSize = 14f
            gravity = Gravity.CENTER
            setTextColor(Color.GRAY)
            layoutParams = LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
            ).apply {
                // These margins set the message apart from the title above and the button below.
                topMargin = 16
                bottomMargin = 32
            }
        }
        addView(bodyView)

        val retryButton = Button(context).apply {
            text = context.getString(R.string.appshell_button_retry)
            setOnClickListener { onRetry() }
        }
        addView(retryButton)
    }

    companion object {
        /** The retry action in static form, for IndexedClickListener. */
        fun onRetryClick(view: LoadIssueView, clicked: View?) = view.onRetry()
    }
}
