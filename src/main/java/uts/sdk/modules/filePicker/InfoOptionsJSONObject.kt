/*
 * Carries the same optional fields as a UTSJSONObject subclass, holding UTSCallback values instead
 * of Kotlin lambdas; it is open for subclassing.
 */
package uts.sdk.modules.filePicker

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class InfoOptionsJSONObject : UTSJSONObject() {
	var scope: String? = null
	var permission: Boolean? = null
	var mimetype: String? = null
	var action: String? = null
	var success: UTSCallback? = null
	var fail: UTSCallback? = null
	var complete: UTSCallback? = null
}
