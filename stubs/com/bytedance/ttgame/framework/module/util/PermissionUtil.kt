// Stand-in for the game SDK's permission and flavor helpers.
package com.bytedance.ttgame.framework.module.util

import android.content.Context
import android.content.pm.PackageManager

import app.optional.mediaupload.BuildConfig

object PermissionUtil {
    fun hasPermissions(context: Context, vararg permissions: String): Boolean =
            permissions.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}

fun isI18nFlavor(): Boolean = BuildConfig.FLAVOR == "i18n"
