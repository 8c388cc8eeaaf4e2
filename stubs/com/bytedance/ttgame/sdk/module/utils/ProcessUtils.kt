// Stand-in for the game SDK's process helper.
package com.bytedance.ttgame.sdk.module.utils

import android.app.Application
import android.content.Context

object ProcessUtils {
    fun isInMainProcess(context: Context?): Boolean =
            context != null && Application.getProcessName() == context.packageName
}
