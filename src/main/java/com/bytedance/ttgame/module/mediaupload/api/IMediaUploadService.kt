/*
 * Declares the module's public calls and the listener each one answers through. Only access,
 * upload and one-key upload are on the interface. The fetch and review listeners are declared
 * here, but their calls live on MediaUploadService itself, which is why the bridge casts for them.
 * Upload and download listeners also get back an extra string; access and review listeners do not.
 */
package com.bytedance.ttgame.module.mediaupload.api

import android.app.Activity

/** The module's service as the SDK hands it out through ModuleManager. */
interface IMediaUploadService {
    fun accessLocalImage(context: Activity, sourceType: Int, needCrop: Boolean, map: Map<String, String>, callback: AccessImgCallback)

    fun uploadGameImage(context: Activity, map: MutableMap<String, String>, callback: UploadImgCallback)

    /**
     * The caller's map is written to: the picked file's path is left in it under file_path.
     */
    fun oneKeyUploadGameImage(context: Activity, sourceType: Int, needCrop: Boolean, map: MutableMap<String, String>, callback: UploadImgCallback)
}

interface AccessImgCallback {
    fun onAccessSuccess(result: AccessImageResult)

    fun onAccessFailed(error: ErrorResponse)
}

interface UploadImgCallback {
    fun onUploadSuccess(result: UploadImageResult, extra: String?)

    fun onUploadFailed(error: ErrorResponse, extra: String?)

    fun onUploading(progress: Long, extra: String?)
}

interface DownloadImgCallback {
    fun onDownloadSuccess(result: DownLoadImageResult, extra: String?)

    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}

interface DownloadImagesCallback {
    fun onDownloadSuccess(result: Map<String, String>?, extra: String?)

    fun onDownloadFailed(error: ErrorResponse, extra: String?)
}

interface ReviewImgCallback {
    fun onReviewSuccess(result: ReviewImageResult)

    fun onReviewFailed(error: ErrorResponse)
}
