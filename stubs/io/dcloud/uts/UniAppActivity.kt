// Stand-in for the uni-app runtime's activity, which no registry serves: once created it is the
// activity that UTSAndroid.getUniActivity() gives, and it hands every activity result to the
// listeners kept by UTSAndroid.onAppActivityResult.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class UniAppActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.uniActivity = this
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.dispatchActivityResult(requestCode, resultCode, data)
    }
}
