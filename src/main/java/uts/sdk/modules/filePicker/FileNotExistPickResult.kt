/*
 * Code 1002 failure that filePickerStart reports when the picked Uri yields no existing local
 * file.
 */
package uts.sdk.modules.filePicker

import io.dcloud.uts.UTSJSONObject

class FileNotExistPickResult : UTSJSONObject {
    var code: String
    var errMsg: String
    var detail: String
	
    constructor() {
        code = "1002";
        errMsg = "filePicker:fail";
        detail = "文件不存在"
    }
}
