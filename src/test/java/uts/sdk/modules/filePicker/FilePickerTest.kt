/*
 * Checks the file picker plug-in under Robolectric through the same entry points a page uses,
 * recording every callback in order. Each test starts from a fresh UniAppActivity and a cleared
 * set of activity-result listeners, with OtherAppFileProvider serving temporary files as content
 * Uris. Pick tests grant READ_EXTERNAL_STORAGE, start the chooser with filePickerByJs and answer
 * it with receiveResult. Receive tests build FileActivity from an ACTION_VIEW Intent and confirm
 * its dialog with pressDialogButton. Results are compared by their code and file fields.
 */
package uts.sdk.modules.filePicker

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import android.provider.Settings
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniAppActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import otherapp.OtherAppFileProvider
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FilePickerTest {
    @get:Rule val tmp = TemporaryFolder()

    private lateinit var page: UniAppActivity
    /**
     * Holds each callback's name and argument in call order, so tests can assert which callbacks
     * ran and in what order.
     */
    private val calls = mutableListOf<Pair<String, JSONObject>>()

    /**
     * Reports the display name .. for every Uri, while openFile still serves the file that the
     * path names.
     */
    class DotDotNameProvider : OtherAppFileProvider() {
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("..")) }
    }

    @Before fun setUp() {
        // UTSAndroid is a singleton, so without this a listener registered by an earlier test
        // would also receive this test's results.
        UTSAndroid.offAppActivityResult(null)
        Robolectric.setupContentProvider(OtherAppFileProvider::class.java, "otherapp.files")
        page = Robolectric.buildActivity(UniAppActivity::class.java).setup().get()
    }

    private fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)

    private fun contentUri(file: File) = Uri.parse("content://otherapp.files" + file.path)

    /**
     * Round-trips the argument through a JSON string so that fields such as fileSize can be read
     * back with getString or getLong.
     */
    private fun record(name: String): (Any) -> Unit = { calls.add(name to JSON.parseObject(JSON.toJSONString(it))) }

    /**
     * Only the named callbacks are set, so js("fail") leaves success and complete unset. A
     * callback invoked without an argument throws on it[0]!!.
     */
    private fun js(vararg given: String, action: String? = null) = InfoOptionsJSONObject().apply {
        this.action = action
        if ("success" in given) success = UTSCallback { record("success")(it[0]!!) }
        if ("fail" in given) fail = UTSCallback { record("fail")(it[0]!!) }
        if ("complete" in given) complete = UTSCallback { record("complete")(it[0]!!) }
    }

    /**
     * Idling runs the work the click posts, so isFinishing and later calls see its effect; the
     * returned shadow gives the dialog's title and message.
     */
    private fun pressDialogButton(): ShadowAlertDialog {
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(dialog)
    }

    @Test fun pickStartsTheChooserAndCopiesTheChosenFile() {
        grant()
        val chosen = tmp.newFile("a.tar.gz").apply { writeText("hello") }
        filePickerByJs(js("success", "fail", "complete").apply { mimetype = "application/gzip"; scope = "Download/sub" })

        val started = shadowOf(page).nextStartedActivityForResult
        assertEquals(110, started.requestCode)
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        assertTrue(started.intent.hasCategory(Intent.CATEGORY_OPENABLE))
        assertEquals("application/gzip", started.intent.type)
        // The scope Download/sub becomes the document id primary:Download/sub, whose colon and
        // slash appear as %3A and %2F in the initial Uri.
        assertEquals(
            Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fsub"),
            started.intent.getParcelableExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri::class.java)
        )

        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(contentUri(chosen)))
        assertEquals(listOf("success", "complete"), calls.map { it.first })
        val res = calls[0].second
        // complete must receive a result equal to the one success received.
        assertEquals(res, calls[1].second)
        assertEquals("0", res.getString("code"))
        val copy = File(res.getString("filePath"))
        // The copy sits one folder below externalCacheDir, not directly in it.
        assertEquals(page.externalCacheDir, copy.parentFile.parentFile)
        assertEquals("hello", copy.readText())
        assertEquals("a.tar.gz", res.getString("fileName"))
        assertEquals(5L, res.getLong("fileSize"))
        // Only the part after the last dot counts, so a.tar.gz gives gz.
        assertEquals("gz", res.getString("fileExt"))
    }

    @Test fun pickOfAUriThatResolvesToNoFileFails() {
        grant()
        filePickerByJs(js("success", "fail", "complete"))
        val started = shadowOf(page).nextStartedActivityForResult
        // The file gone is never created, so the provider returns no row and the pick is expected
        // to fail with code 1002.
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(contentUri(File(tmp.root, "gone"))))
        assertEquals(listOf("fail", "complete"), calls.map { it.first })
        assertEquals("1002", calls[0].second.getString("code"))
    }

    @Test fun cancelledChooserFails() {
        grant()
        filePickerByJs(js("success", "fail", "complete"))
        val started = shadowOf(page).nextStartedActivityForResult
        shadowOf(page).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
        assertEquals(listOf("fail", "complete"), calls.map { it.first })
        assertEquals("1005", calls[0].second.getString("code"))
    }

    @Test fun displayNameDotDotIsRefusedAndNothingIsCopied() {
        Robolectric.setupContentProvider(DotDotNameProvider::class.java, "otherapp.dotdot")
        val file = tmp.newFile("x").apply { writeText("x") }
        // An empty path is the expected refusal, and no file may appear at any depth under
        // externalCacheDir.
        assertEquals("", saveFileFromUri(page, Uri.parse("content://otherapp.dotdot" + file.path)))
        assertTrue(page.externalCacheDir!!.walk().none { it.isFile })
    }

    @Test fun receivedFileIsSavedAndOpenWithFileGivesItBack() {
        val received = tmp.newFile("notes").apply { writeText("abc") }
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(contentUri(received), "text/plain")
        val target = page.packageManager.resolveActivity(view, 0)!!.activityInfo
        // The manifest must route ACTION_VIEW of text/plain content to FileActivity.
        assertEquals(FileActivity::class.java.name, target.name)

        val activity = Robolectric.buildActivity(FileActivity::class.java, view.setClassName(target.packageName, target.name)).setup().get()
        val dialog = pressDialogButton()
        assertEquals("文件打开成功", dialog.title)
        assertEquals("[notes]已保存到应用中", dialog.message)
        assertTrue(activity.isFinishing)

        // Permission is granted only here, so the receive step above runs without it.
        grant()
        filePickerByJs(js("success", "fail", "complete", action = "openWithFile"))
        assertEquals(listOf("success", "complete"), calls.map { it.first })
        val res = calls[0].second
        assertEquals(res, calls[1].second)
        assertEquals("0", res.getString("code"))
        assertEquals("abc", File(res.getString("filePath")).readText())
        assertEquals("notes", res.getString("fileName"))
        assertEquals(3L, res.getLong("fileSize"))
        // A name without a dot gives an empty extension, and rawPath keeps the content Uri the
        // other app sent.
        assertEquals("", res.getString("fileExt"))
        assertEquals(view.data.toString(), res.getString("rawPath"))
    }

    @Test fun missingOrNoReceivedFileShowsFailureAndCloses() {
        val missing = Intent(Intent.ACTION_VIEW, contentUri(File(tmp.root, "gone")))
        // Covers a Uri whose file does not exist and an Intent with no data at all, for which
        // intent.data is null.
        for (intent in listOf(missing, Intent())) {
            val activity = Robolectric.buildActivity(FileActivity::class.java, intent).setup().get()
            assertEquals("文件打开失败", pressDialogButton().title)
            assertTrue(activity.isFinishing)
        }
    }

    /**
     * With no file received, openWithFile fails with code 1002, the same code as a Uri that
     * resolves to no file.
     */
    @Test fun openWithFileWithNothingSavedFails() {
        grant()
        filePickerByJs(js("success", "fail", "complete", action = "openWithFile"))
        assertEquals(listOf("fail", "complete"), calls.map { it.first })
        assertEquals("1002", calls[0].second.getString("code"))
    }

    @Test fun refusedPermissionFailsWithoutChooser() {
        // Nothing is granted here, so the permission check reports a denial; only fail is set, and
        // no chooser may start.
        filePickerByJs(js("fail"))
        assertEquals(listOf("fail"), calls.map { it.first })
        assertEquals("1001", calls[0].second.getString("code"))
        assertNull(shadowOf(page).nextStartedActivityForResult)
    }

    @Test fun permissionTrueOpensTheAppsSettingsPageWithoutCallback() {
        // permission true is expected to open the app's own details page in settings and to call
        // none of the three callbacks.
        filePicker(InfoOptions(permission = true, success = record("success"), fail = record("fail"), complete = record("complete")))
        val started = shadowOf(page).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals(Uri.parse("package:com.alrerex.leliao"), started.data)
        assertTrue(calls.isEmpty())
    }

    @Test fun fkStartsNothingAndCallsNoCallback() {
        grant()
        // Even with permission granted, action fk is expected to start nothing and to call no
        // callback.
        filePicker(InfoOptions(action = "fk", success = record("success"), fail = record("fail"), complete = record("complete")))
        assertNull(shadowOf(page).nextStartedActivity)
        assertTrue(calls.isEmpty())
    }
}
