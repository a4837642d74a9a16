/*
 * Code 1002 failure that filePicker reports when no file was saved for openWithFile.
 */
package uts.sdk.modules.filePicker

import io.dcloud.uts.UTSJSONObject

class FileNotExistResult : UTSJSONObject {
    var code: String
    var errMsg: String
    var detail: String

	constructor() {
        code = "1002"
        errMsg = "filePicker:fail"
        detail = "文件不存在"
    }
}
