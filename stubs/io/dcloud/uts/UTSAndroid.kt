// Stand-in for the uni-app runtime's UTSAndroid, which no registry serves: only the members that this
// plug-in calls, answered from what Android holds for the app.
package io.dcloud.uts

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings

object UTSAndroid {
    internal var uniActivity: Activity? = null
    private val activityResultListeners = mutableListOf<(Int, Int, Intent?) -> Unit>()

    fun getUniActivity(): Activity? = uniActivity

    fun getAppContext(): Context? = uniActivity?.applicationContext

    fun requestSystemPermission(
        activity: Activity,
        permissions: UTSArray<String>,
        success: (allRight: Boolean, grantedList: UTSArray<String>) -> Unit,
        failure: (doNotAskAgain: Boolean, deniedList: UTSArray<String>) -> Unit
    ) {
        // This stub only checks the current grants and never asks the user, unlike the uni-app
        // runtime, which shows the system request; here a denial always reports doNotAskAgain as
        // false.
        val denied = permissions.filterTo(UTSArray()) {
            activity.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }
        if (denied.isEmpty()) success(true, permissions) else failure(false, denied)
    }

    fun gotoSystemPermissionActivity(activity: Activity, permissions: UTSArray<String>) {
        activity.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.packageName, null))
        )
    }

    fun onAppActivityResult(listener: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
        activityResultListeners.add(listener)
    }

    // null drops every listener.
    fun offAppActivityResult(listener: ((Int, Int, Intent?) -> Unit)?) {
        if (listener == null) activityResultListeners.clear() else activityResultListeners.remove(listener)
    }

    internal fun dispatchActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        activityResultListeners.toList().forEach { it(requestCode, resultCode, data) }
    }
}
