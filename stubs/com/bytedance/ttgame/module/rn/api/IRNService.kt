// Stand-in for the game SDK's React Native module: it keeps the APIs registered for RN pages.
package com.bytedance.ttgame.module.rn.api

interface IRNService {
    fun registerRNAPI(api: Any)
}

class RNService : IRNService {
    val apis = ArrayList<Any>()

    override fun registerRNAPI(api: Any) {
        apis.add(api)
    }
}
