/*
 * Runs transUriStart once per creation with intent.data, which is null when the launching Intent
 * carries no Uri.
 */
package uts.sdk.modules.filePicker

import android.app.Activity
import android.os.Bundle

// 其它应用以本应用打开文件时启动，把收到的文件Uri交给 transUriStart
class FileActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        transUriStart(this, intent.data)
    }
}
