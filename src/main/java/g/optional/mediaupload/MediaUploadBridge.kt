/*
 * Gives React Native pages the same calls as the service, each forwarded unchanged to whatever
 * IMediaUploadService ModuleManager holds at the time of the call. Nothing is cached, so the
 * service must be registered before the first call. Fetch and review calls also need that service
 * to be the concrete MediaUploadService.
 */
package g.optional.mediaupload

import android.app.Activity

import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.mediaupload.MediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback

/** What React Native pages call: each call goes on to the service registered in ModuleManager. */
class MediaUploadBridge {
    /**
     * Looked up on every access; a missing registration throws here, at call time, not at
     * construction.
     */
    private val service get() = ModuleManager.getService(IMediaUploadService::class.java)!!

    fun accessLocalImage(context: Activity, sourceType: Int, needCrop: Boolean, map: Map<String, String>, callback: AccessImgCallback) =
            service.accessLocalImage(context, sourceType, needCrop, map, callback)

    fun uploadGameImage(context: Activity, map: MutableMap<String, String>, callback: UploadImgCallback) =
            service.uploadGameImage(context, map, callback)

    fun oneKeyUploadGameImage(context: Activity, sourceType: Int, needCrop: Boolean, map: MutableMap<String, String>, callback: UploadImgCallback) =
            service.oneKeyUploadGameImage(context, sourceType, needCrop, map, callback)

    /**
     * fetchGameImage is not on the interface, so the service is cast; any other implementation
     * throws ClassCastException.
     */
    fun fetchGameImage(context: Activity, uuid: String, extra: String?, callback: DownloadImgCallback) =
            (service as MediaUploadService).fetchGameImage(context, uuid, extra, callback)

    fun fetchGameImages(context: Activity, uuids: Array<String>?, extra: String?, callback: DownloadImagesCallback) =
            (service as MediaUploadService).fetchGameImages(context, uuids, extra, callback)

    /**
     * The review call is cast the same way.
     */
    fun fastRequestReview(context: Activity, map: Map<String, String>, callback: ReviewImgCallback) =
            (service as MediaUploadService).fastRequestReview(context, map, callback)
}
