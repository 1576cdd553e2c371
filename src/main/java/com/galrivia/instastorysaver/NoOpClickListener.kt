/*
 * Click listener for showAlert's OK button; it adds nothing to the dialog's default dismissal.
 */
package com.galrivia.instastorysaver

import android.content.DialogInterface

internal object NoOpClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
    }
}
