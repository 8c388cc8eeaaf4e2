/*
 * Drives uploadGameImage through each of its paths. A reviewed upload answers the file path, and
 * an upload without review stores the image and answers its CDN URL. The tests also cover the
 * image ratio limit and the error code each failed check answers. Every upload runs against the
 * test's own server, so upload counts, tokens and stored images start empty in each test.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.graphics.Bitmap

import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig

import example.Callback

import java.io.File
import java.net.URL

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UploadJobTest : HostTest() {
    private val noReview = mapOf("need_review" to "false", "app_id" to "7", "server_id" to "s1", "role_id" to "r1")

    @Before
    fun grant() {
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun upload(map: Map<String, String>, callback: Callback = Callback(), service: MediaUploadService = host.service): Any {
        service.uploadGameImage(host.game, map.toMutableMap(), callback)
        host.answer(null, allow = false)
        return host.await(callback)
    }

    @Test
    fun reviewedUploadPassesWithItsPath() {
        val file = image(120, 90)
        assertEquals(UploadImageResult(0, "", true, file.path, "", ""), upload(mapOf("file_path" to file.path, "image_token" to "t1")))
    }

    @Test
    fun uploadWithoutReviewAnswersTheCdnUrlOfTheStoredImage() {
        val file = image(200, 100, Bitmap.CompressFormat.JPEG)
        val callback = Callback()
        val result = upload(noReview + ("file_path" to file.path) + ("extra" to "e1"), callback) as UploadImageResult
        assertEquals("https://cdn.example/${result.imageUri}~original.image", result.cdnUrl)
        assertArrayEquals(file.readBytes(), URL("${host.server.url}cloud/${result.imageUri}").readBytes())
        assertEquals(100L, callback.progress.last())
    }

    @Test
    fun theRatioLimitComesFromTheServerOrFallsBackByReview() {
        // 250 by 100 is 2.5:1. With no limit from the server, a reviewed upload rejects it with 11
        // while one without review lets it pass. A 3:1 limit lets the reviewed one pass, and a 2:1
        // limit rejects the one without review.
        val wide = image(250, 100).path
        assertEquals(11, (upload(mapOf("file_path" to wide, "image_token" to "t1")) as ErrorResponse).code)
        assertEquals(true, (upload(noReview + ("file_path" to wide)) as UploadImageResult).passed)
        host.server.ratioLimit = "3:1"
        assertEquals(true, (upload(mapOf("file_path" to wide, "image_token" to "t1")) as UploadImageResult).passed)
        host.server.ratioLimit = "2:1"
        assertEquals(11, (upload(noReview + ("file_path" to wide)) as ErrorResponse).code)
    }

    @Test
    fun eachCheckAnswersItsCode() {
        val good = image(120, 90).path
        val reviewed = mapOf("file_path" to good, "image_token" to "t1")
        fun code(map: Map<String, String>) = (upload(map) as ErrorResponse).code

        // Code 7 is expected for a missing file_path, a missing image_token while review is on,
        // need_review false without server and role ids, and an app_id that is not a number.
        assertEquals(7, code(mapOf("image_token" to "t1")))
        assertEquals(7, code(mapOf("file_path" to good)))
        assertEquals(7, code(mapOf("file_path" to good, "need_review" to "false", "app_id" to "7")))
        assertEquals(7, code(noReview + ("file_path" to good) + ("app_id" to "x7")))
        // An empty user id means nobody is signed in; it is set back to a user before the checks
        // that follow.
        GameSdkConfig.signedInUser = ""
        assertEquals(8, code(reviewed))
        GameSdkConfig.signedInUser = "user-1"
        assertEquals(9, code(reviewed + ("file_path" to "/no/such.png")))
        val text = File.createTempFile("note", ".txt").apply { writeText("not an image") }
        assertEquals(10, code(reviewed + ("file_path" to text.path)))
        val fake = File.createTempFile("fake", ".png").apply { writeText("not an image") }
        // A .txt file answers 10 but text named .png answers 4, so the extension is judged before
        // the content.
        assertEquals(4, code(reviewed + ("file_path" to fake.path)))

        // Any real image exceeds 10 bytes; 1L shl 20 then puts the limit back at 1,048,576 bytes.
        host.server.maxSize = 10
        assertEquals(2, code(reviewed))
        host.server.maxSize = 1L shl 20
        // A blocked review is not an error: the upload answers passed false with an empty path.
        host.server.blockReview = true
        assertEquals(UploadImageResult(0, "", false, "", "", ""), upload(reviewed))
        // With a limit of 0, the server's first count of 1 already exceeds it, and the module is
        // expected to answer 16.
        host.server.uploadLimit = 0
        assertEquals(16, code(noReview + ("file_path" to good)))

        ChannelConstants.GSDK_SERVER_URL = host.server.url + "missing/"
        assertEquals(3, (upload(reviewed, service = MediaUploadService()) as ErrorResponse).code)
        assertEquals(15, (upload(noReview + ("file_path" to good), service = MediaUploadService()) as ErrorResponse).code)
    }

    @Test
    fun deniedStorageAnswers13() {
        // Overrides the grant made before each test.
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val result = upload(mapOf("file_path" to image(10, 10).path, "image_token" to "t1")) as ErrorResponse
        assertEquals(ErrorResponse(13, "Storage permission was denied"), result)
    }
}
