// Stand-in for the game SDK's module registry, which loads this module and cannot be had here.
package com.bytedance.ttgame.framework.module.spi

object ModuleManager {
    private val services = HashMap<Class<*>, Any>()

    fun <T : Any> registerService(type: Class<T>, service: T) {
        services[type] = service
    }

    fun <T> getService(type: Class<T>): T? = type.cast(services[type])
}
