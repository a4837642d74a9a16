/*
 * Code 1001 failure that the trailing denial lambda of requestSystemPermission in filePicker
 * reports.
 */
package uts.sdk.modules.filePicker

import io.dcloud.uts.UTSJSONObject

class NoReadPermissionRequestResult : UTSJSONObject {
    var code: String
    var errMsg: String
    var detail: String
	
	constructor() {
        code = "1001"
        errMsg = "filePicker:fail"
        detail = "未授权文件读取权限"
    }
}
