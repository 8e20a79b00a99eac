package app.dispatch

import android.view.View
import android.widget.EditText

/**
 * A text field with a clear control (IndexedClickListener kind 0); the control shows while the
 * field holds text.
 */
class ClearableTextField(val inputField: EditText?, private val clearControl: View?) {
    fun refreshState() {
        // Call after the text changes. Null or empty text hides the control with GONE, so it takes
        // no space.
        clearControl?.visibility = if (inputField?.text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}
