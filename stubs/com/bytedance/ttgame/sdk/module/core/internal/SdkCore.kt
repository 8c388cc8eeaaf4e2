// Stand-in for the game SDK's core data, its signed-in user and its server setting. Sign-in is not
// rebuilt: the host's part sets the user.
package com.bytedance.ttgame.sdk.module.core.internal

import com.bytedance.ttgame.core.SdkConfig

class SdkCoreData private constructor() {
    val config = SdkConfig()

    companion object {
        private val instance = SdkCoreData()

        @JvmStatic
        fun getInstance() = instance
    }
}

object GameSdkConfig {
    /** The signed-in user's id; empty while nobody is signed in. */
    @JvmField
    var signedInUser = ""

    fun getUniqueId(): String = signedInUser
}

object ChannelConstants {
    /** The SDK's server; the system property gsdk.server.url points it at this machine. */
    @JvmField
    var GSDK_SERVER_URL: String = System.getProperty("gsdk.server.url", "http://127.0.0.1:8080/")
}
