/*
 * Holds optional scope, permission, mimetype and action settings plus success, fail and complete
 * callbacks taking untyped parameters.
 */
package uts.sdk.modules.filePicker

class InfoOptions(
    var scope: String? = null,
    var permission: Boolean? = null,
    var mimetype: String? = null,
	var action: String? = null,
	var success: ((params: Any) -> Unit)? = null,
	var fail: ((params: Any) -> Unit)? = null,
	var complete: ((params: Any) -> Unit)? = null
)
