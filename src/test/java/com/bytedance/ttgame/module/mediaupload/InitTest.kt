/*
 * Checks what the module's onInit sets up. The bridge it registers with the React Native service
 * must reach the image fetch, and a process other than the main one must register nothing. On an
 * emulator, picking images must be refused, both for local access and for one-key upload.
 */
package com.bytedance.ttgame.module.mediaupload

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.rn.api.IRNService
import com.bytedance.ttgame.module.rn.api.RNService

import example.Callback

import g.optional.mediaupload.MediaUploadBridge

import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowBuild

class InitTest : HostTest() {

    @Test
    fun onInitRegistersTheBridgeThatReachesTheService() {
        // single() throws unless exactly one API was registered, so this also checks that nothing
        // else was.
        val bridge = host.rn.apis.single() as MediaUploadBridge
        val uuid = host.server.put(image(10, 10).readBytes())
        val callback = Callback()
        bridge.fetchGameImage(host.game, uuid, null, callback)
        assertEquals(DownLoadImageResult("${host.server.url}cloud/$uuid"), host.await(callback))
    }

    @Test
    fun outsideTheMainProcessNothingIsRegistered() {
        // ModuleManager keeps one service per type, so this empty RNService replaces any earlier
        // one.
        val rn = RNService()
        ModuleManager.registerService(IRNService::class.java, rn)
        ShadowApplication.setProcessName(host.app.packageName + ":push")
        host.service.onInit(host.app, null)
        assertEquals(0, rn.apis.size)
    }

    @Test
    fun anEmulatorMayNotPickImages() {
        ShadowBuild.setFingerprint("generic/sdk_gphone_x86/generic_x86:11/RSR1/1:userdebug/dev-keys")
        host.service.onInit(host.app, null)
        val access = Callback()
        host.service.accessLocalImage(host.game, MediaUploadService.MEDIA_TYPE_PHOTO_ALBUM, false, mapOf(), access)
        val oneKey = Callback()
        host.service.oneKeyUploadGameImage(host.game, MediaUploadService.MEDIA_TYPE_PHOTO_ALBUM, false, mutableMapOf("image_token" to "t1"), oneKey)
        val refused = ErrorResponse(100, "Images cannot be picked on an emulator")
        assertEquals(listOf(refused, refused), listOf(host.await(access), host.await(oneKey)))
    }
}
