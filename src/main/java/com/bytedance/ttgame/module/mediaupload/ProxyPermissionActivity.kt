/*
 * Requests permissions for the module and relays the system's answer through the ResultReceiver in
 * its intent, then finishes. The caller reads each grant from the Bundle, not from the result
 * code, which only echoes the request code.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.os.Bundle
import android.os.ResultReceiver

import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_PERMISSIONS
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_REQUEST_CODE
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_RESULT_RECEIVER

/**
 * Asks for the permissions of its intent, then sends the receiver the request code and a Bundle
 * that maps each permission to its grant result.
 */
class ProxyPermissionActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a request code in the intent, REQUEST_CODE_PERMISSION is used, and it comes back
        // as the receiver's result code.
        requestPermissions(intent.getStringArrayExtra(KEY_PERMISSIONS)!!, intent.getIntExtra(KEY_REQUEST_CODE, MediaUploadService.REQUEST_CODE_PERMISSION))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        val results = Bundle()
        // Pairs permissions and results by index, so a permission asked twice keeps only its last
        // result in the Bundle.
        permissions.forEachIndexed { i, permission -> results.putInt(permission, grantResults[i]) }
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<ResultReceiver>(KEY_RESULT_RECEIVER)!!.send(requestCode, results)
        finish()
    }
}
