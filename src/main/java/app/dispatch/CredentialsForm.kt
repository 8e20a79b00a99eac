package app.dispatch

import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText

/**
 * A password field with a show/hide control (IndexedClickListener kind 2); the control is
 * selected while the password shows.
 */
class CredentialsForm(val passwordInput: EditText?, private val toggle: View?) {
    fun updateState() {
        // A missing field or no transformation counts as showing, so the toggle is selected.
        toggle?.isSelected = passwordInput?.transformationMethod !is PasswordTransformationMethod
    }
}
