/*
 * Drives the media-upload module from the command line, reading the job and its inputs from system
 * properties and calling the matching service method with one Callback. Every job runs in the same
 * order: call, then answer, then await. Only the host launches and answers the activities the
 * module starts, so no callback can fire before answer runs.
 */
package example

import com.bytedance.ttgame.module.mediaupload.MediaUploadService

import java.io.File

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

import server.MediaServer
import timber.log.Timber

/**
 * Starts the module as the game SDK would, with the server stand-in on 127.0.0.1, and runs the job
 * that -Djob names on the files of -Dimage (see the README).
 */
@RunWith(RobolectricTestRunner::class)
class MediaUploadExample {
    @Test
    fun run() {
        // Log calls, which Timber's DebugTree makes, go to standard output.
        ShadowLog.stream = System.out
        Timber.plant(Timber.DebugTree())
        val server = MediaServer(Integer.getInteger("port", 0))
        val host = MediaUploadHost(server)
        // A comma list of paths with empty entries dropped, each resolved against the working
        // directory, so -Dimage=a.png,,b.png gives two files.
        val images = System.getProperty("image", "").split(",").filter { it.isNotEmpty() }.map { File(it).absoluteFile }
        // Only entries holding '=' are kept, each split at its first '=': x=1=2 gives key x with
        // value 1=2, and a later duplicate key wins.
        val params = System.getProperty("params", "").split(",").filter { it.contains("=") }
                .associate { it.substringBefore("=") to it.substringAfter("=") }.toMutableMap()
        val sourceType = Integer.getInteger("source", MediaUploadService.MEDIA_TYPE_PHOTO_ALBUM)
        // A missing -Dcrop reads as false, since a null string converts to false.
        val needCrop = System.getProperty("crop").toBoolean()
        val callback = Callback()
        println("server stand-in at ${server.url}")
        when (System.getProperty("job")) {
            "access" -> host.service.accessLocalImage(host.game, sourceType, needCrop, params, callback)
            "upload" -> host.service.uploadGameImage(host.game, params.apply { put("file_path", images.first().path) }, callback)
            "onekey" -> host.service.oneKeyUploadGameImage(host.game, sourceType, needCrop, params, callback)
            "fetch" -> host.service.fetchGameImage(host.game, server.put(images.first().readBytes()), params["extra"], callback)
            "fetchAll" -> host.service.fetchGameImages(host.game, images.map { server.put(it.readBytes()) }.toTypedArray(), params["extra"], callback)
            "review" -> {
                // The token passes only once an upload under it passed review, as on the server.
                if (images.isNotEmpty()) {
                    // A separate Callback, so the review's callback only hears the review.
                    val upload = Callback()
                    // A copy of params, so the file_path added for the upload stays out of the
                    // review request.
                    host.service.uploadGameImage(host.game, HashMap(params).apply { put("file_path", images.first().path) }, upload)
                    host.answer(images.firstOrNull())
                    // The review is only sent after the upload has answered.
                    host.await(upload)
                }
                host.service.fastRequestReview(host.game, params, callback)
            }
            else -> error("-Djob is one of access, upload, onekey, fetch, fetchAll, review")
        }
        // Permission dialogs are allowed unless -Ddeny is set at all, whatever its value.
        host.answer(images.firstOrNull(), System.getProperty("deny") == null)
        host.await(callback)
        server.stop()
    }
}
