/*
 * Code 1001 failure that filePicker reports when the permission request returns allRight as false.
 */
package uts.sdk.modules.filePicker

import io.dcloud.uts.UTSJSONObject

// 没有权限 返回
class NoReadPermissionResult : UTSJSONObject {
    var code: String
    var errMsg: String
    var detail: String
	
	constructor(){
        code = "1001"
        errMsg = "filePicker:fail"
        detail = "未授权文件读取权限"
    }
}
