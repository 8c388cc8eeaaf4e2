// Stand-in for the game SDK's secure module: it tells an emulator from android.os.Build alone.
package com.bytedance.ttgame.module.secure.api

import android.os.Build

interface ISecureEmulatorCallback {
    fun OnSuccess(isEmulator: Boolean, msg: String?)

    fun OnFailed(errorCode: Int, errorMsg: String?)
}

interface ISecureService {
    fun isEmulatorBackUp(callback: ISecureEmulatorCallback)
}

class SecureService : ISecureService {
    override fun isEmulatorBackUp(callback: ISecureEmulatorCallback) {
        val emulator = Build.FINGERPRINT.startsWith("generic") ||
                Build.HARDWARE.contains("goldfish") || Build.HARDWARE.contains("ranchu")
        callback.OnSuccess(emulator, Build.FINGERPRINT)
    }
}
