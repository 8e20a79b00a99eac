/*
 * Lays out a dialog in code from the switcher config. It holds the current URL, read once when the
 * dialog is built, shortcut buttons that only fill the text field, the field itself, a hidden
 * error line and a Cancel/Save row. Nothing is saved until Save hands the field's raw text to
 * config.onSave; its boolean result decides whether the dialog closes or the error is shown. The
 * static dismissSheet closes the dialog the same way Cancel does.
 */
package com.valnofen.appshell.ui

import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import com.valnofen.appshell.AppShellServerURLSwitcherConfig

/**
 * Dialog for picking the server URL: production, optional local default, or a typed custom value.
 * The fragment manager recreates it (after a rotation or a restored process) with no config, and
 * then it closes.
 */
internal class ServerUrlSwitcherSheet(
    private val config: AppShellServerURLSwitcherConfig?,
) : DialogFragment() {

    /**
     * Fragments are re-instantiated through a no-argument constructor, which leaves config null
     * here.
     */
    constructor() : this(null)

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Without a config there is nothing to show, so a default dialog satisfies the return type
        // while the fragment dismisses itself; the state-loss variant lets the dismissal go
        // through even after state has been saved.
        val config = config ?: return super.onCreateDialog(savedInstanceState).also { dismissAllowingStateLoss() }
        val context = requireContext()
        // Read once, so the label and the prefilled field show the URL as it was when the dialog
        // opened.
        val currentUrl = config.currentUrl()

        val input = EditText(context).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            setText(currentUrl)
        }

        val error = TextView(context).apply {
            setTextColor(0xFFCC0000.toInt())
            // GONE takes no space in the layout until a rejected save makes the error visible.
            visibility = View.GONE
        }

        val root = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 48, 48, 48)

            val header = TextView(context).apply {
                text = "Current URL"
                textSize = 14f
            }
            addView(header)

            val current = TextView(context).apply {
                text = currentUrl
                textSize = 12f
                setTextColor(Color.GRAY)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { bottomMargin = 24 }
            }
            addView(current)

            val prodButton = Button(context).apply {
                text = "Use Production"
                setOnClickListener {
                    // Only fills the field; the choice takes effect when Save is pressed.
                    input.setText(config.productionUrl)
                }
            }
            addView(prodButton)

            // The local shortcut is added only when the config has a local default URL.
            config.localDefaultUrl?.let { localUrl ->
                val localButton = Button(context).apply {
                    text = "Use Local Default"
                    setOnClickListener {
                        input.setText(localUrl)
                    }
                }
                addView(localButton)
            }

            val customLabel = TextView(context).apply {
                text = "Custom URL"
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 24 }
            }
            addView(customLabel)

            addView(input)
            addView(error)

            val buttons = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                // END gravity pushes the row to the trailing edge, with Cancel before Save.
                gravity = Gravity.END

                val cancel = Button(context).apply {
                    text = "Cancel"
                    setOnClickListener { dismiss() }
                }
                addView(cancel)

                val save = Button(context).apply {
                    text = "Save"
                    setOnClickListener {
                        // The text goes to onSave exactly as typed, untrimmed. A false result
                        // keeps the dialog open with the text in place for editing and shows the
                        // error line.
                        val accepted = config.onSave(input.text.toString())
                        if (accepted) {
                            dismiss()
                        } else {
                            error.text = "Enter a valid http or https URL."
                            error.visibility = View.VISIBLE
                        }
                    }
                }
                addView(save)
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                ).apply { topMargin = 24 }
            }
            addView(buttons)
        }

        // A plain Dialog with the built layout as its whole content.
        return Dialog(context).apply {
            setContentView(root)
        }
    }

    companion object {
        /** The cancel action in static form, for IndexedClickListener. */
        fun dismissSheet(sheet: ServerUrlSwitcherSheet, clicked: View?) = sheet.dismiss()
    }
}
