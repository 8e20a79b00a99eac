/*
 * Opens a Material bottom sheet dialog fully expanded and makes it skip the collapsed state when
 * hidden.
 */
package app.billing

import android.content.DialogInterface
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.R

class SheetShowListener : DialogInterface.OnShowListener {
    override fun onShow(dialog: DialogInterface) {
        // Any other dialog type throws ClassCastException, and a missing sheet view leaves the
        // dialog as it is.
        val sheet = dialog as BottomSheetDialog
        val bottomSheet = sheet.findViewById<View>(R.id.design_bottom_sheet) ?: return
        val behavior = BottomSheetBehavior.from(bottomSheet)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.skipCollapsed = true
    }
}
