/*
 * Plays the host of the media-upload module under Robolectric. Construction points the SDK at the
 * given MediaServer, registers the services in ModuleManager and calls onInit, in that order.
 * Callers then invoke a service method and run answer to launch and reply to every activity the
 * module started. They finish with await, which pumps the main looper until the Callback holds a
 * result. Callback is the one listener for every job; it keeps the final answer and every progress
 * value.
 */
package example

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore

import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.rn.api.IRNService
import com.bytedance.ttgame.module.rn.api.RNService
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.module.secure.api.SecureService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData

import java.io.File

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import server.MediaServer

/**
 * The host's part, as the game SDK plays it: it registers the services, calls onInit, launches
 * the activities that the module starts and answers them as the user would.
 */
class MediaUploadHost(val server: MediaServer = MediaServer()) {
    val app: Application = RuntimeEnvironment.getApplication()
    val service = MediaUploadService()
    val rn = RNService()
    /**
     * A set-up plain Activity plays the game: the module starts its activities from it, and answer
     * reads them back from its shadow.
     */
    val game: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    /** What the album, the camera and the crop were asked, in order. */
    val asked = ArrayList<Intent>()

    init {
        // Set before any service is registered or onInit is called.
        ChannelConstants.GSDK_SERVER_URL = server.url
        GameSdkConfig.signedInUser = "user-1"
        ModuleManager.registerService(IMediaUploadService::class.java, service)
        ModuleManager.registerService(IRetrofitService::class.java, RetrofitService())
        ModuleManager.registerService(ISecureService::class.java, SecureService())
        ModuleManager.registerService(IRNService::class.java, rn)
        // Runs last, once every service is in ModuleManager.
        service.onInit(app, SdkCoreData.getInstance().config)
    }

    /**
     * Grants in the shadow application, so later permission checks see these permissions as held.
     */
    fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

    /**
     * Launches each activity that the game started and answers it: the permission dialog with
     * [allow], the album and the camera with [image], the crop by writing [image] where it was
     * told; a null [image] cancels.
     */
    fun answer(image: File?, allow: Boolean = true) {
        // Each pass handles one activity the game started. Handling it can start the next one,
        // such as the album after the permission answer, so the loop only stops when the game's
        // queue is empty.
        while (true) {
            val started = shadowOf(game).nextStartedActivity ?: return
            if (started.component == null) continue // the system's permission dialog, answered below
            // Builds the very class the intent names, with that intent, so the module's activity
            // runs its own onCreate and makes its own requests.
            val activity = Robolectric.buildActivity(Class.forName(started.component!!.className).asSubclass(Activity::class.java), started).setup().get()
            // Non-null only for an activity that asked for permissions; this is how the proxy is
            // told apart from the access activity.
            val request = shadowOf(activity).lastRequestedPermission
            if (request != null) {
                shadowOf(activity).nextStartedActivityForResult // the system's permission dialog
                val result = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                // Also marks the permissions granted in the app, to match the result sent below.
                if (allow) grant(*request.requestedPermissions)
                // Every permission gets the same answer; AccessJobsTest.denied answers them one by
                // one when a case needs that.
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
            }
            // Replies to the access activity's requests one at a time until it finishes: the album
            // or camera first, then the crop when one was asked for. Each reply may make it start
            // the next request.
            while (request == null && !activity.isFinishing) {
                val asked = shadowOf(activity).nextStartedActivityForResult?.intent ?: break
                this.asked.add(asked)
                // Only the crop request carries an output uri; the access activity starts the
                // camera without one.
                val output = asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)
                // The crop's result is the file at its output, so the image is written there
                // before the reply.
                if (image != null && output != null) image.copyTo(File(output.path!!), overwrite = true)
                // The album gets the file's uri and the camera a decoded bitmap under data; the
                // crop gets no data at all.
                val data = when {
                    image == null -> null
                    asked.action == Intent.ACTION_PICK -> Intent().setData(Uri.fromFile(image))
                    asked.action == MediaStore.ACTION_IMAGE_CAPTURE -> Intent().putExtra("data", BitmapFactory.decodeFile(image.path))
                    else -> null
                }
                // A null image cancels whichever step is current, and the access activity then
                // finishes without file_path.
                shadowOf(activity).receiveResult(asked, if (image == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
            }
            // Runs what the replies posted to the main looper before looking for the next started
            // activity.
            idle()
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Pumps the main looper until [callback] has an answer, for at most ten seconds. */
    fun await(callback: Callback): Any {
        // Polls instead of blocking because the uploader posts its answers from a background
        // thread; each round runs the looper, then sleeps five milliseconds.
        val deadline = System.currentTimeMillis() + 10_000
        while (callback.result == null && System.currentTimeMillis() < deadline) {
            idle()
            Thread.sleep(5)
        }
        // Throws when ten seconds pass without a final answer.
        return callback.result ?: error("no answer")
    }
}

/** Keeps each callback's answer and prints it. */
class Callback : AccessImgCallback, UploadImgCallback, DownloadImgCallback, DownloadImagesCallback, ReviewImgCallback {
    /**
     * Stays null until a final callback; progress calls leave it unset.
     */
    var result: Any? = null
    val progress = ArrayList<Long>()

    private fun done(answer: Any?, extra: String? = null) {
        println("callback: $answer" + (extra?.let { " extra=$it" } ?: ""))
        // A null answer, such as a null image map, is stored as the string null, so await still
        // sees an answer.
        result = answer ?: "null"
    }

    override fun onAccessSuccess(result: AccessImageResult) = done(result)
    override fun onAccessFailed(error: ErrorResponse) = done(error)
    override fun onUploadSuccess(result: UploadImageResult, extra: String?) = done(result, extra)
    override fun onUploadFailed(error: ErrorResponse, extra: String?) = done(error, extra)
    /**
     * Progress is recorded without touching result, so await keeps waiting for success or failure.
     */
    override fun onUploading(progress: Long, extra: String?) {
        println("uploading: $progress%")
        this.progress.add(progress)
    }
    override fun onDownloadSuccess(result: DownLoadImageResult, extra: String?) = done(result, extra)
    override fun onDownloadSuccess(result: Map<String, String>?, extra: String?) = done(result, extra)
    override fun onDownloadFailed(error: ErrorResponse, extra: String?) = done(error, extra)
    override fun onReviewSuccess(result: ReviewImageResult) = done(result)
    override fun onReviewFailed(error: ErrorResponse) = done(error)
}
