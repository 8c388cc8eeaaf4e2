/*
 * Tests accessLocalImage and oneKeyUploadGameImage end to end through MediaUploadHost. Each case
 * starts the call, lets host.answer play the user and checks what reached the Callback. Where a
 * case should skip the dialog, permissions are granted in the shadow application up front. Where
 * each permission needs its own answer, they are denied, and denied answers them by hand.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager

import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult

import example.Callback

import java.io.File
import java.security.MessageDigest

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class AccessJobsTest : HostTest() {
    /**
     * The two storage permissions; denied relies on them coming first in the requested array.
     */
    private val storage = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun access(sourceType: Int, image: File?, needCrop: Boolean = false, map: Map<String, String> = mapOf()): Any {
        val callback = Callback()
        host.service.accessLocalImage(host.game, sourceType, needCrop, map, callback)
        // With storage already granted, answer goes straight to the album.
        host.answer(image)
        return host.await(callback)
    }

    @Test
    fun albumPickAnswersTheImageAndItsFacts() {
        host.grant(*storage)
        val file = image(120, 90)
        val result = access(MediaUploadService.MEDIA_TYPE_PHOTO_ALBUM, file) as AccessImageResult
        // The hash is computed separately from the source bytes; the copy must match it because
        // its content is identical.
        val hash = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        // filePath is taken from the result because the copy's temp name cannot be known in
        // advance.
        assertEquals(AccessImageResult(0, "", result.filePath, 120, 90, hash, "png", file.length()), result)
        assertArrayEquals(file.readBytes(), File(result.filePath).readBytes())
    }

    @Test
    fun cameraShotIsKeptAsAJpegFile() {
        host.grant(*storage, Manifest.permission.CAMERA)
        val result = access(MediaUploadService.MEDIA_TYPE_CAMERA, image(64, 48)) as AccessImageResult
        assertEquals(listOf(64, 48, "jpg"), listOf(result.width, result.height, result.format))
        // Checks the file's leading bytes, so the format is shown by content and not only by the
        // extension.
        assertEquals(listOf(0xff, 0xd8), File(result.filePath).readBytes().take(2).map { it.toInt() and 0xff })
    }

    @Test
    fun croppedPickAsksTheCropForTheAspectAndAnswersItsOutput() {
        // aspect_x and aspect_y arrive as strings and must reach the crop intent as the integers 4
        // and 3.
        val result = access(MediaUploadService.MEDIA_TYPE_PHOTO_ALBUM, image(80, 60), true, mapOf("aspect_x" to "4", "aspect_y" to "3")) as AccessImageResult
        // The last request is the crop, since the album was asked first.
        val crop = host.asked.last()
        assertEquals(listOf("com.android.camera.action.CROP", 4, 3), listOf(crop.action, crop.getIntExtra("aspectX", 0), crop.getIntExtra("aspectY", 0)))
        assertEquals(80, result.width)
    }

    @Test
    fun errorPathsAnswerTheirCodes() {
        val album = MediaUploadService.MEDIA_TYPE_PHOTO_ALBUM
        // A source type of 3 gives code 7.
        assertEquals(7, (access(3, null) as ErrorResponse).code)
        host.grant(*storage)
        // An aspect that is not an integer also gives 7.
        assertEquals(7, (access(album, null, map = mapOf("aspect_x" to "1.5")) as ErrorResponse).code)
        // A cancelled pick gives 14.
        assertEquals(14, (access(album, null) as ErrorResponse).code)

        // Denying after the earlier grant makes the service ask again, and denied gives the
        // answers.
        shadowOf(host.app).denyPermissions(*storage)
        assertEquals(ErrorResponse(13, "Storage permission was denied"), denied(album, PackageManager.PERMISSION_DENIED))
        assertEquals(ErrorResponse(13, "Camera permission was denied"), denied(MediaUploadService.MEDIA_TYPE_CAMERA, PackageManager.PERMISSION_GRANTED))
    }

    /** The user answers the permission dialog with [storage] for storage and a denial for the camera. */
    private fun denied(sourceType: Int, storage: Int): Any {
        val callback = Callback()
        host.service.accessLocalImage(host.game, sourceType, false, mapOf(), callback)
        val started = shadowOf(host.game).nextStartedActivity
        val proxy = Robolectric.buildActivity(ProxyPermissionActivity::class.java, started).setup().get()
        val asked = shadowOf(proxy).lastRequestedPermission.requestedPermissions
        // Indices 0 and 1 get the storage answer and the rest are denied, so the camera case fails
        // on the camera alone.
        proxy.onRequestPermissionsResult(MediaUploadService.REQUEST_CODE_PERMISSION, asked, IntArray(asked.size) { if (it < 2) storage else PackageManager.PERMISSION_DENIED })
        return host.await(callback)
    }

    @Test
    fun oneKeyAsksForPermissionsPicksThenUploads() {
        val file = image(90, 90)
        val callback = Callback()
        val map = mutableMapOf("need_review" to "false", "app_id" to "7", "server_id" to "s1", "role_id" to "r1")
        host.service.oneKeyUploadGameImage(host.game, MediaUploadService.MEDIA_TYPE_PHOTO_ALBUM, false, map, callback)
        host.answer(file)
        val result = host.await(callback) as UploadImageResult
        // The CDN URL must contain the image uri the upload returned.
        assertEquals("https://cdn.example/${result.imageUri}~original.image", result.cdnUrl)
        // The service writes the picked file's path back into the caller's map, and that file
        // holds the source's bytes.
        assertArrayEquals(file.readBytes(), File(map["file_path"]!!).readBytes())
    }
}
