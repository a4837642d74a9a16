/*
 * Drives the plug-in end to end under Robolectric for the one file named by -Dfile, printing each
 * step and callback instead of asserting anything. OtherAppFileProvider is registered so the
 * file's absolute path becomes a content Uri, and READ_EXTERNAL_STORAGE is granted unless -Ddeny
 * is set. The file is first received through ACTION_VIEW and the dialog confirmed. It is then
 * fetched back with action openWithFile, and finally picked through the chooser, which is answered
 * with the same Uri.
 */
package uts.sdk.modules.filePicker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.webkit.MimeTypeMap
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniAppActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import otherapp.OtherAppFileProvider
import java.io.File

/**
 * The start: plays the uni-app runtime's part on Android (Robolectric) for the file given as -Dfile=PATH.
 * mvn -B test -Dtest=FilePickerExample -Dfile=PATH [-Dmimetype=TYPE] [-Dscope=DIR] [-Ddeny]
 */
@RunWith(RobolectricTestRunner::class)
class FilePickerExample {
    /**
     * A null action means a pick; mimetype and scope stay null unless given as properties, and
     * each callback prints its first argument as JSON.
     */
    private fun options(action: String?) = InfoOptionsJSONObject().apply {
        this.action = action
        mimetype = System.getProperty("mimetype")
        scope = System.getProperty("scope")
        success = UTSCallback { println("success: ${JSON.stringify(it[0])}") }
        fail = UTSCallback { println("fail: ${JSON.stringify(it[0])}") }
        complete = UTSCallback { println("complete: ${JSON.stringify(it[0])}") }
    }

    @Test fun run() {
        val file = File(System.getProperty("file") ?: error("give the file as -Dfile=PATH")).absoluteFile
        Robolectric.setupContentProvider(OtherAppFileProvider::class.java, "otherapp.files")
        val page = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
        if (System.getProperty("deny") == null) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        val uri = Uri.parse("content://otherapp.files" + file.path)

        println("== another app opens $uri with this app")
        // An extension with no known type, or no extension at all, falls back to
        // application/octet-stream.
        val type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension) ?: "application/octet-stream"
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, type)
        // The !! throws when no manifest activity handles this Intent; FilePickerTest expects
        // FileActivity to handle it.
        val target = page.packageManager.resolveActivity(view, 0)!!.activityInfo
        println("ACTION_VIEW resolves to ${target.name}")
        Robolectric.buildActivity(FileActivity::class.java, view.setClassName(target.packageName, target.name)).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        println("dialog: ${shadowOf(dialog).title} | ${shadowOf(dialog).message}")
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling the main looper runs the work the click posted before the plug-in is called
        // again.
        shadowOf(Looper.getMainLooper()).idle()

        println("== filePickerByJs({action: \"openWithFile\"})")
        filePickerByJs(options("openWithFile"))

        println("== filePickerByJs({mimetype: ${System.getProperty("mimetype")}, scope: ${System.getProperty("scope")}})")
        filePickerByJs(options(null))
        // Under -Ddeny no chooser is expected to start, so the run ends here.
        val chooser = shadowOf(page).nextStartedActivityForResult ?: return println("no chooser started")
        println("chooser: ${chooser.intent}, requestCode ${chooser.requestCode}, " +
            "initial uri ${chooser.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)}")
        println("the user chooses $uri")
        // UniAppActivity's onActivityResult forwards this result to the listeners kept by
        // UTSAndroid.onAppActivityResult.
        shadowOf(page).receiveResult(chooser.intent, Activity.RESULT_OK, Intent().setData(uri))
    }
}
