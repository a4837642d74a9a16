/*
 * Wraps a Kotlin lambda as an Android dialog click listener; every button click runs it, ignoring
 * which button.
 */
package uts.sdk.modules.filePicker

import android.content.DialogInterface

class DialogListener : DialogInterface.OnClickListener {
    var callback: () -> Unit = {}

    constructor(cb: () -> Unit) {
        this.callback = cb
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        this.callback();
    }
}
