/*
 * Code 0 success that filePickerStart builds once the picked file exists locally, holding its
 * path, name, byte size from File.length, and extension without the dot, or empty if none.
 */
package uts.sdk.modules.filePicker

import io.dcloud.uts.UTSJSONObject

class PickedFileResult : UTSJSONObject {
    var code: String = "0"
    var filePath: String;
	var fileName: String?;
	var fileSize: Long;
	var fileExt: String;
    var errMsg: String
    var detail: String
	
    constructor(filePath: String, fileName: String?, fileSize: Long, fileExt: String){
        this.filePath = filePath;
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.fileExt = fileExt;
        this.errMsg = "filePicker:ok"
        this.detail = "文件读取成功"
    }
}
