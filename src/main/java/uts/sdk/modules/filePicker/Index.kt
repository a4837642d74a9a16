/*
 * Lets the app get one file as a local path and report it through success, fail and complete
 * callbacks. filePicker first handles the read-storage permission. It then either replays a file
 * that transUriStart stored in shared preferences, or calls filePickerStart, which opens the
 * system picker and listens for its result. Both paths turn a Uri into a path with
 * getRealPathFromURI, which uses saveFileFromUri and getFileName to copy content into a fresh
 * folder in the external cache. Results carry code 0 on success and 1001, 1002 or 1005 on failure;
 * where callbacks fire, complete follows success or fail.
 */
package uts.sdk.modules.filePicker

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Build
import android.os.FileUtils
import android.provider.DocumentsContract
import android.provider.OpenableColumns

import com.alibaba.fastjson.JSONObject

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console
import io.dcloud.uts.replaceAll
import io.dcloud.uts.utsArrayOf

import java.io.File
import java.io.FileOutputStream

// return only one file
fun filePicker(options : InfoOptions) {
    //获取权限列表
    var permissions = utsArrayOf("android.permission.READ_EXTERNAL_STORAGE"); 
    // When permission is true the app only opens the system permission screen, and no success,
    // fail or complete callback fires on this path.
    if (options.permission == true ) {//无授权弹窗
        UTSAndroid.gotoSystemPermissionActivity(
            UTSAndroid.getUniActivity()!!, 
            permissions,
            
        )
    } else {
        // The first lambda handles the request outcome; the trailing lambda reports code 1001 with
        // NoReadPermissionRequestResult.
        UTSAndroid.requestSystemPermission(UTSAndroid.getUniActivity()!!, //有授权弹窗 弹窗提示文件读取权限
            permissions,
            { allRight: Boolean, grantedList: UTSArray<String> ->
                if (allRight) { //被允许
                    //获取输入参数
                    if (options.action != null && options.action == "openWithFile") { //第一种参数 openWithFile 直接打开已经被临时保存的文件
                        // Starts as an empty string, so a missing activity and a missing stored
                        // entry both end in the 1002 branch.
                        var filestring: String? = "";
                        (UTSAndroid.getUniActivity()?.getSharedPreferences("utsfpReceive", Context.MODE_PRIVATE))?.let{
                            	// Reads the JSON that transUriStart wrote with JSON.stringify
                            	// under the same preferences name and key.
                            	filestring = it.getString("receiveFromOtherApp", "");//获取临时文件
                            };
                            
						if (filestring != null && filestring != "") {
                            if (options.success != null) {
                                // The string is parsed once for success and again for complete, so
                                // each callback gets its own parsed value.
                                options.success!!(JSONObject.parse(filestring as String))//返回文件公共信息
                            }
                            if (options.complete != null) {
                                options.complete!!(JSONObject.parse(filestring as String))//返回文件公共信息
                            }
                        } else {
                            val res = FileNotExistResult()
                            options.fail?.invoke(
                                res
                            )
                            // fail is sent before complete, the same order each branch here keeps
                            // when it fires callbacks.
                            if (options.complete != null) {
                                options.complete!!(res)
                            }
                        }
                    } else if (options.action != null && options.action == "fk") { //第二种参数 fk 仅创建FileActivity的Intent
						Intent(UTSAndroid.getUniActivity(), FileActivity::class.java)
                    } else { //第三种参数
                        filePickerStart(options)//选择文件
                    }
                } else { //无授权返回
                    // Reached when allRight is false, that is, not every requested permission was
                    // granted; reported as code 1001.
                    val res = NoReadPermissionResult()
                    if (options.fail != null) {
                        options.fail!!(res) //没有权限 返回对象
                    }
                    options.complete?.invoke(res)
                }
            }
        ) { allRight: Boolean, grantedList: UTSArray<String> -> //文件读取弹窗 拒绝
            val res = NoReadPermissionRequestResult()
            if (options.fail != null) {
                options.fail!!(res) //请求权限失败 返回对象
            }
            options.complete?.invoke(res)
        }
    }

}

// 处理其它应用传入的文件Uri，保存文件信息后弹窗提示并关闭FileActivity
fun transUriStart(context: Context, myUri: Uri?) {
    // Precondition: context must be a FileActivity, since the cast throws otherwise and each
    // dialog below finishes that activity.
    val fileActivity = context as FileActivity
    if (myUri != null) {
        // getRealPathFromURI returns an empty string when it cannot resolve or copy the Uri, and
        // File("") does not exist, so that case lands in the not-found branch.
        val newFile = File(getRealPathFromURI(context, myUri))
        if (newFile.exists()) {
            val newFilePath = newFile.toString()
            val newFileName = newFile.name
            val newFileSize = newFile.length()
            // Takes the text after the last dot: "report.tar.gz" gives "gz", and "README" gives an
            // empty string.
            val newFileExt = if (newFileName.lastIndexOf(".") != -1) newFileName.substring(newFileName.lastIndexOf(".") + 1) else ""
            // Fields match PickedFileResult, plus rawPath holding the original Uri string.
            val res = object : UTSJSONObject() {
                var code: String = "0"
                var filePath: String = newFilePath
                var fileName: String? = newFileName
                var fileSize: Long = newFileSize
                var fileExt: String = newFileExt
                var rawPath: String = myUri.toString()
                var errMsg: String = "filePicker:ok"
                var detail: String = "文件读取成功"
            }
            // 保存文件信息，供 openWithFile 读取
            val editor = context.getSharedPreferences("utsfpReceive", Context.MODE_PRIVATE).edit()
            // filePicker with action openWithFile reads this entry back; because the key is fixed,
            // a later file replaces the earlier one.
            editor.putString("receiveFromOtherApp", JSON.stringify(res))
            editor.apply()

            AlertDialog.Builder(fileActivity)
                .setTitle("文件打开成功")
                .setMessage("[${newFileName}]已保存到应用中")
                .setPositiveButton("确定", DialogListener {
                    // FileActivity closes only when the user taps the button.
                    fileActivity.finish()
                })
                .show()
        } else {
            val res = object : UTSJSONObject() {
                var code: String = "1002"
                var errMsg: String = "filePicker:fail"
                var detail: String = "文件不存在"
            }
            AlertDialog.Builder(fileActivity)
                .setTitle("文件打开失败")
                .setMessage("文件不存在")
                .setPositiveButton("确定", DialogListener {
                    fileActivity.finish()
                })
                .show()
            // This result is only logged; no caller callback receives it.
            console.log(res, " at uni_modules/file-picker/utssdk/app-android/index.uts:170")
        }
    } else {
        val res = object : UTSJSONObject() {
            var code: String = "1005"
            var errMsg: String = "filePicker:fail"
            var detail: String = "文件选取出错:myUri为null"
        }
        AlertDialog.Builder(fileActivity)
            .setTitle("文件打开失败")
            .setMessage("文件不存在")
            .setPositiveButton("确定", DialogListener {
                fileActivity.finish()
            })
            .show()
        console.log(res, " at uni_modules/file-picker/utssdk/app-android/index.uts:184")
    }
}

/**
 * Opens the system picker and registers a result listener, so the callbacks fire later from that
 * listener, after this function has returned.
 */
fun filePickerStart(options: InfoOptions) {
    //选择文件
    val _context = UTSAndroid.getAppContext()
    if (_context != null) {
        // 创建一个intent，用于浏览文件
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        // 设置起始目录
        if (options.scope != null) {
            // scope becomes a document id on the primary volume: scope "Download/Docs" yields
            // "primary%3ADownload%2FDocs" at the end of the Uri.
            intent.putExtra(
                DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(
                    "content://com.android.externalstorage.documents/document/primary%3A${(options.scope)?.replaceAll("/", "%2F")}"
                )
            )
        }
        // 设置文件类型
        intent.type = if (options.mimetype != null) options.mimetype else "*/*"
        // 只显示可打开的文件
        intent.addCategory(Intent.CATEGORY_OPENABLE)

        // 启动系统文件选择器
        UTSAndroid.getUniActivity()?.startActivityForResult(intent, 110)

        // 监听 onActivityResult 方法
        UTSAndroid.onAppActivityResult { requestCode, resultCode, data ->
            UTSAndroid.offAppActivityResult(null)
            // Any other request code, a cancel, or a null Intent is reported as code 1005 in the
            // else branch.
            if (requestCode == 110 && resultCode == Activity.RESULT_OK && data != null) {
                val fileUri: Uri? = data.data;
                if (fileUri != null) {
                    val realPath = getRealPathFromURI(
                        _context,
                        fileUri
                    )
                    val file = File(realPath)


                    // An empty path from getRealPathFromURI or a failed copy gives a missing file
                    // here, reported as 1002.
                    if (file.exists()) {
                        val res = PickedFileResult(
                            file.toString(),
                            file.name,
                            file.length(),
                            if (file.name.lastIndexOf(".") != -1) file.name.substring(file.name.lastIndexOf(".") + 1) else ""
                        )
                        if (options.success != null) {
                            options.success!!(res)
                        }
                        if (options.complete != null) {
                            options.complete!!(res)
                        }
                    } else {
                        val res = FileNotExistPickResult()
                        options.fail?.invoke(
                            res
                        )
                        if (options.complete != null) {
                            options.complete!!(res)
                        }
                    }

                }

            } else { // 取消选择或无返回数据
                val res = object : UTSJSONObject() {
                    var code: String = "1005"
                    var errMsg: String = "filePicker:fail"
                    var detail: String = "文件选取出错:未选择文件"
                }
                options.fail?.invoke(res)
                options.complete?.invoke(res)
            }
        }

    } else {
        // Without an application context nothing is launched, and 1005 is reported at once.
        val res = object : UTSJSONObject() {
            var code: String = "1005"
            var errMsg: String = "filePicker:fail"
            var detail: String = "文件选取出错:context为null"
        }
        if(options.fail != null){
            options.fail!!(res)
        }
        if(options.complete != null){
            options.complete!!(res)
        }
    }
}
// 获取真实的Uri路径
fun getRealPathFromURI(context: Context, uri: Uri): String {

    // 根据uri判断文件的位置，进行不同处理
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        // Document Uris are checked first, so one from a provider other than the three below skips
        // the content and file branches and returns an empty string.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(uri)) {
                console.log("isExternalStorageDocument", " at uni_modules/file-picker/utssdk/app-android/index.uts:261")
     
                // The content is copied into the external cache, so the returned path points at
                // the copy, not at the source.
                return saveFileFromUri(context, uri);
                
            } else if (isDownloadsDocument(uri)) {
                console.log("isDownloadsDocument", " at uni_modules/file-picker/utssdk/app-android/index.uts:266")
     
                return saveFileFromUri(context, uri);
                
            } else if (isMediaDocument(uri)) {
                console.log("isMediaDocument", " at uni_modules/file-picker/utssdk/app-android/index.uts:271")
    
                return saveFileFromUri(context, uri);
                
            }
        } else if ("content".equals(uri.scheme)) {
            console.log("content", " at uni_modules/file-picker/utssdk/app-android/index.uts:278")
	
            return saveFileFromUri(context, uri);
            
        } else if ("file".equals(uri.scheme)) {
            console.log("file", " at uni_modules/file-picker/utssdk/app-android/index.uts:283")
            
            
            // file Uris need no copy, so their path is returned as is.
            return uri.path!!
        }
    }
    // Also reached below KITKAT and for schemes other than content and file.
    return ""

}
// 判断Uri所属的文档提供者
fun isExternalStorageDocument(uri: Uri): Boolean {
    // Each of these three checks compares only the Uri authority against a fixed provider name.
    return "com.android.externalstorage.documents" == uri.authority;
}

fun isDownloadsDocument(uri: Uri): Boolean {
    return "com.android.providers.downloads.documents" == uri.authority;
}

fun isMediaDocument(uri: Uri): Boolean {
    return "com.android.providers.media.documents" == uri.authority;
}
// 获取Uri指向文件的名称
fun getFileName(context: Context, uri: Uri): String {
    // Only DISPLAY_NAME is requested, and only the first row is read.
    val projection = arrayOf(OpenableColumns.DISPLAY_NAME)
    val cursor: Cursor? = context.contentResolver.query(uri, projection, null, null, null)
    cursor?.use {
        try {
            if (it.moveToFirst()) {
               // If the column is absent, getColumnIndex gives -1 and getString throws; the catch
               // below turns that into an empty result.
               return it.getString(it.getColumnIndex(projection[0]))
            }
        } catch (error: Throwable) {
            console.log(error, " at uni_modules/file-picker/utssdk/app-android/index.uts:332")
        }
    }
    // An empty string also results from a null cursor or a cursor with no rows.
    return ""
}
// 将Uri指向的文件以原文件名保存到临时文件夹下
fun saveFileFromUri(context: Context, uri: Uri): String {
    val contentResolver = context.contentResolver
    // This query only checks that the Uri has a row; the name comes from a second query in
    // getFileName.
    var cursor: Cursor? = contentResolver.query(uri, null, null, null, null);
    // 获取文件名
    cursor?.use {
        if (it.moveToFirst()) {
            val displayName = getFileName(context, uri)
            // 创建文件输出流
            try {
              val inputStream = contentResolver.openInputStream(uri)
              inputStream?.use {
                val externalCacheDir = context.getExternalCacheDir()
                // Each copy goes into a new folder named by the current time in milliseconds, so
                // two picks of files with the same name do not overwrite each other unless they
                // share a millisecond.
                val folder = File("${externalCacheDir?.getAbsolutePath()}/${System.currentTimeMillis()}")
                if ( !folder.exists() ) { // 判断文件夹是否存在
                folder.mkdir() // 没有，则创建
                }
                // File(displayName).name drops any directory part, so "a/b.pdf" gives "b.pdf".
                val newFile = File( folder.path, File(displayName).name );
                // The copy target must lie inside the folder; an empty name makes newFile the
                // folder itself, which fails this test and returns an empty string.
                if (!newFile.canonicalPath.startsWith(folder.canonicalPath + File.separator)) {
                    return ""
                }
                // use closes the output stream, and the enclosing use closes the input stream,
                // even if the copy throws.
                FileOutputStream(newFile).use { outputStream ->
                    FileUtils.copy(it, outputStream)
                }
                return newFile.absolutePath;
              }
            }catch(error: Throwable){
                // Any error while opening or copying is logged, and the method then returns an
                // empty string.
                console.log(error, " at uni_modules/file-picker/utssdk/app-android/index.uts:360")
            }
        }
    }
    return ""
}

fun filePickerByJs(options: InfoOptionsJSONObject) {
    // Each callback is wrapped in a non-null lambda that calls the JS callback only if it is set.
    filePicker(
        InfoOptions(
            options.scope,
            options.permission,
            options.mimetype,
            options.action,
            { res: Any -> options.success?.invoke(res) },
            { res: Any -> options.fail?.invoke(res) },
            { res: Any -> options.complete?.invoke(res) }
        )
    )
}
