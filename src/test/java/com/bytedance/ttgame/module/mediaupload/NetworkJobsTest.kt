package com.bytedance.ttgame.module.mediaupload

import android.Manifest

import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants

import example.Callback

import java.net.ServerSocket
import java.net.URL

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class NetworkJobsTest : HostTest() {

    /**
     * Returns whatever the callback was answered with, a result or an ErrorResponse, so each test
     * casts it to the type it expects.
     */
    private fun answer(call: (Callback) -> Unit) = Callback().also(call).let { host.await(it) }

    @Test
    fun fetchAnswersAUrlThatDownloadsTheImage() {
        val bytes = image(60, 40).readBytes()
        val uuid = host.server.put(bytes)
        val result = answer { host.service.fetchGameImage(host.game, uuid, "e1", it) } as DownLoadImageResult
        // Downloading the answered URL must give back exactly the stored bytes.
        assertArrayEquals(bytes, URL(result.url).readBytes())
    }

    @Test
    fun fetchAllMapsEachHeldImage() {
        val first = host.server.put(image(20, 20).readBytes())
        val second = host.server.put(image(30, 20).readBytes())
        // The server holds only first and second, so unknown is left out of the map rather than
        // failing the call.
        val result = answer { host.service.fetchGameImages(host.game, arrayOf(first, "unknown", second), null, it) }
        assertEquals(mapOf(first to "${host.server.url}cloud/$first", second to "${host.server.url}cloud/$second"), result)
    }

    @Test
    fun fastReviewPassesOnlyATokenWhoseImagePassedReview() {
        host.grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Uploading with token t1 gets the image reviewed, and a passed review records t1. Fast
        // review then passes for t1 but not for t2, which never went through review.
        answer { host.service.uploadGameImage(host.game, mutableMapOf("file_path" to image(50, 50).path, "image_token" to "t1"), it) }
        assertEquals(ReviewImageResult(true), answer { host.service.fastRequestReview(host.game, mapOf("image_token" to "t1"), it) })
        assertEquals(ReviewImageResult(false), answer { host.service.fastRequestReview(host.game, mapOf("image_token" to "t2"), it) })
    }

    @Test
    fun errorPathsAnswerTheirCodes() {
        // The cast fails the test with a ClassCastException if any of the three calls succeeds.
        fun codes(service: MediaUploadService) = listOf(
                answer { service.fetchGameImage(host.game, "some-uuid", null, it) },
                answer { service.fetchGameImages(host.game, arrayOf("some-uuid"), null, it) },
                answer { service.fastRequestReview(host.game, mapOf("image_token" to "t1"), it) }
        ).map { (it as ErrorResponse).code }

        assertEquals(listOf(6, 6, 5), codes(MediaUploadService().also { ChannelConstants.GSDK_SERVER_URL = host.server.url + "missing/" }))
        assertEquals(6, (answer { host.service.fetchGameImage(host.game, "unknown", null, it) } as ErrorResponse).code)

        // Binds a free port and closes it at once, so nothing listens there and every connection
        // is refused.
        ChannelConstants.GSDK_SERVER_URL = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/"
        val refused = MediaUploadService()
        assertEquals(listOf(1, 1, 1), codes(refused))
        // Rejected before any request: a request to the closed port would answer 1.
        assertEquals(7, (answer { refused.fetchGameImage(host.game, " ", null, it) } as ErrorResponse).code)
        assertEquals(7, (answer { refused.fetchGameImages(host.game, null, null, it) } as ErrorResponse).code)
        assertEquals(7, (answer { refused.fetchGameImages(host.game, arrayOf(), null, it) } as ErrorResponse).code)
        assertEquals(7, (answer { refused.fastRequestReview(host.game, mapOf(), it) } as ErrorResponse).code)
    }
}
