/*
 * Lets a game pick local images, upload them to cloud storage, and fetch or review uploaded
 * images, reporting each outcome through caller callbacks and tracking events. accessLocalImage,
 * uploadGameImage and oneKeyUploadGameImage start the flows. When permissions are missing or an
 * image must be chosen, a proxy activity is launched with a ResultReceiver, which later calls back
 * into the registered service with the same arguments and map. An upload then takes one of two
 * server routes, chosen by need_review: a token-based fetch of upload parameters, or a role-based
 * upload request. Both feed checkThenUploadVCloud, which checks the file, uploads it with
 * VCloudUploader, and then asks for a review or returns a CDN URL. Shared state lives in the
 * companion flags mIsBoe and mIsEmulator, and in the caller's mutable map, whose internal_call and
 * file_path entries are carried between re-entries.
 */
package com.bytedance.ttgame.module.mediaupload

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.text.TextUtils
import android.webkit.MimeTypeMap

import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofit
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.framework.module.util.PermissionUtil
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.module.mediaupload.api.AccessImageResult
import com.bytedance.ttgame.module.mediaupload.api.AccessImgCallback
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.DownloadImagesCallback
import com.bytedance.ttgame.module.mediaupload.api.DownloadImgCallback
import com.bytedance.ttgame.module.mediaupload.api.ErrorResponse
import com.bytedance.ttgame.module.mediaupload.api.IMediaUploadService
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.bytedance.ttgame.module.mediaupload.api.ReviewImageResult
import com.bytedance.ttgame.module.mediaupload.api.ReviewImgCallback
import com.bytedance.ttgame.module.mediaupload.api.UploadImageResult
import com.bytedance.ttgame.module.mediaupload.api.UploadImgCallback
import com.bytedance.ttgame.module.rn.api.IRNService
import com.bytedance.ttgame.module.secure.api.ISecureEmulatorCallback
import com.bytedance.ttgame.module.secure.api.ISecureService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.SdkCoreData
import com.bytedance.ttgame.sdk.module.utils.ProcessUtils

import g.base.NetResponse
import g.base.ResponseCallback
import g.optional.mediaupload.AppRoleRequest
import g.optional.mediaupload.FileUtil
import g.optional.mediaupload.ErrorReporter
import g.optional.mediaupload.ImagesDownloadRequest
import g.optional.mediaupload.MediaUploadApi
import g.optional.mediaupload.MediaUploadBridge
import g.optional.mediaupload.ReviewConfig
import g.optional.mediaupload.ReviewRequest
import g.optional.mediaupload.ReviewResultData
import g.optional.mediaupload.StatsReporter
import g.optional.mediaupload.UploadEventTracker
import g.optional.mediaupload.UploadParams
import g.optional.mediaupload.VCloudImageInfo
import g.optional.mediaupload.VCloudUploadListener
import g.optional.mediaupload.VCloudUploader

import java.io.File

import org.json.JSONObject

import timber.log.Timber

/**
 * Holds no per-call state besides the lazy Retrofit instance, so the same instance can serve many
 * flows at once; each flow's data travels in its map, callback and receiver objects.
 */
class MediaUploadService : IMediaUploadService {
    /**
     * Built on first network call. The base URL is fixed then: with mIsBoe it is one of the two
     * image hosts, picked by flavor, and otherwise it is ChannelConstants.GSDK_SERVER_URL. Later
     * changes to mIsBoe do not change it.
     */
    private val retrofit: IRetrofit by lazy {
        val serverUrl = if (mIsBoe) {
            when {
                isI18nFlavor() -> BOE_OVERSEA_URL
                else -> BOE_CN_URL
            }
        } else {
            ChannelConstants.GSDK_SERVER_URL
        }

        ModuleManager.getService(IRetrofitService::class.java)!!.createNewRetrofit(serverUrl)
    }

    companion object {
        internal const val TAG = "{gsdk_mediaupload}"
        /**
         * Set once by the companion init from the SDK config. It is read by the retrofit builder
         * and by both review calls, which send the unique id as boeUserId only when it is true.
         */
        internal var mIsBoe = false
        /**
         * Stays false until EmulatorCallback.OnSuccess runs after onInit, so calls made before
         * that answer are not blocked as emulator calls.
         */
        internal var mIsEmulator = false
        /**
         * Default largest width-to-height ratio, used only when the upload parameters give no
         * usable ratioLimit: 1.8 on the review route, 2.8 on the no-review route.
         */
        private const val IMAGE_MAX_RATIO_UPLOAD: Double = 1.8
        private const val IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW: Double = 2.8
        internal const val CODE_SUCCESS = 0
        /**
         * Server body code that requestUploadImage turns into client error 16 (quantity limit),
         * instead of the generic 15.
         */
        internal const val CODE_LIMIT_ERROR = -11004
        /**
         * The request codes come back as resultCode values to the receivers: 600 and 601 mark
         * permission results for the plain and one-key flows, and 602 to 604 mark a picked, shot
         * or cropped file whose path is under file_path.
         */
        internal const val REQUEST_CODE_PERMISSION = 600
        internal const val REQUEST_CODE_PERMISSION_ONE_KEY = 601
        internal const val REQUEST_CODE_CROP = 602
        internal const val REQUEST_CODE_CAMERA = 603
        internal const val REQUEST_CODE_SELECT = 604
        /**
         * These keys serve both as Intent extras for the proxy activities and as keys in the
         * caller's map.
         */
        internal const val KEY_REQUEST_CODE = "request_code"
        internal const val KEY_RESULT_RECEIVER = "result_receiver"
        internal const val KEY_PERMISSIONS = "permissions"
        internal const val KEY_SOURCE_TYPE = "source_type"
        internal const val KEY_NEED_CROP = "need_crop"
        internal const val KEY_ASPECT_X = "aspect_x"
        internal const val KEY_ASPECT_Y = "aspect_y"
        internal const val KEY_IMAGE_TOKEN = "image_token"
        internal const val KEY_FILE_PATH = "file_path"
        internal const val KEY_EXTRA = "extra"
        internal const val KEY_NEED_REVIEW = "need_review"
        /**
         * The value "true" marks a map that has already passed the parameter check. Re-entries
         * from the receivers then skip the start event and the parameter-check success event.
         */
        internal const val KEY_INTERNAL_CALL = "internal_call"
        internal const val KEY_STATUS = "status"
        internal const val KEY_ERROR_CODE = "error_code"
        internal const val KEY_ERROR_MSG = "error_msg"
        internal const val KEY_SECURITY_POLICY = "security_policy"
        internal const val KEY_APP_ID = "app_id"
        internal const val KEY_SERVER_ID = "server_id"
        internal const val KEY_ROLE_ID = "role_id"
        private const val BOE_CN_URL = "https://image-cn.example/"
        private const val BOE_OVERSEA_URL = "https://image-sg.example/"

        /**
         * Only these two sourceType values are accepted. Any other value fails the parameter check
         * with code 7.
         */
        const val MEDIA_TYPE_PHOTO_ALBUM = 1
        const val MEDIA_TYPE_CAMERA = 2

        /**
         * Step names passed to UploadEventTracker, one per stage of the upload flow in the order
         * the code reaches them.
         */
        internal const val UPLOAD_PIC_START = "upload_pic_start"
        internal const val UPLOAD_PIC_PARAMS_CHECK = "upload_pic_params_check"
        internal const val UPLOAD_PIC_AUTHORIZE = "upload_pic_authorize"
        internal const val UPLOAD_PIC_CLICK_PHONE_SHOOT = "upload_pic_click_phone_shoot"
        internal const val UPLOAD_PIC_CLICK_PHONE_PHOTO_LIB = "upload_pic_click_phone_photo_lib"
        internal const val UPLOAD_PIC_GET_UPLOAD_PARAMS = "upload_pic_get_upload_params"
        internal const val UPLOAD_PIC_CHECK_PIC = "upload_pic_check_pic"
        internal const val UPLOAD_PIC_UPLOAD_VIDEO_CLOUD = "upload_pic_upload_video_cloud"
        internal const val UPLOAD_PIC_SECURITY_CHECK = "upload_pic_security_check"

        /**
         * Runs when the class is loaded, so SdkCoreData must already hold its config before the
         * service class is first touched.
         */
        init {
            mIsBoe = SdkCoreData.getInstance().config.mIsBoe
        }
    }

    //提供选择图片的界面
    override fun accessLocalImage(
            context: Activity,
            sourceType: Int,
            needCrop: Boolean,
            map: Map<String, String>,
            callback: AccessImgCallback,
    ) {
        // An emulator is rejected with code 100 before any parameter or permission check.
        if (mIsEmulator) {
            callback.onAccessFailed(
                    ErrorResponse(
                            100,
                            context.resources.getString(R.string.gsdk_mediaupload_media_emulator_error)
                    )
            )
            return
        }

        // For example, sourceType 3 fails here with code 7 and no activity is started.
        if (sourceType != MEDIA_TYPE_PHOTO_ALBUM && sourceType != MEDIA_TYPE_CAMERA) {
            callback.onAccessFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_param_error)))
            return
        }

        //申请权限
        val permissions = if (sourceType == MEDIA_TYPE_CAMERA) {
            // The camera source also needs CAMERA; the album source needs only the two storage
            // permissions.
            arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )
        } else {
            arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // If any permission is missing, ProxyPermissionActivity asks for it under code 600.
        // AccessResultReceiver then calls accessLocalImage again, so every check above runs a
        // second time once permissions are granted.
        if (!PermissionUtil.hasPermissions(context, *permissions)) {
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(KEY_RESULT_RECEIVER, AccessResultReceiver(context, sourceType, needCrop, map, callback))
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            context.startActivity(intent)
        } else {
            //获取参数
            val intent = Intent(context, MediaAccessActivity::class.java)
            // Aspect values come from the string map and default to 1. For example, "16" gives 16,
            // while "abc" fails with code 7 before MediaAccessActivity starts.
            try {
                intent.putExtra(KEY_ASPECT_X, map[KEY_ASPECT_X]?.toInt() ?: 1)
                intent.putExtra(KEY_ASPECT_Y, map[KEY_ASPECT_Y]?.toInt() ?: 1)
            } catch (e: NumberFormatException) {
                callback.onAccessFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_param_error)))
                return
            }

            // This receiver gets code 602, 603 or 604 with the chosen file path, or no path when
            // the user cancels.
            intent.putExtra(KEY_RESULT_RECEIVER, AccessResultReceiver(context, sourceType, needCrop, map, callback))
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_NEED_CROP, needCrop)
            context.startActivity(intent)
        }
    }

    /**
     * Validates the map, makes sure storage permission is held, then starts the review or
     * no-review server route. The map is mutated, because internal_call is written into it.
     */
    override fun uploadGameImage(context: Activity, map: MutableMap<String, String>, callback: UploadImgCallback) {
        // Tracks the start event only when the map does not yet carry internal_call "true". A
        // receiver re-entry therefore does not count as a new start.
        if (map[KEY_INTERNAL_CALL].isNullOrEmpty() || !map[KEY_INTERNAL_CALL].equals("true")) {
            UploadEventTracker.trackEvent(UPLOAD_PIC_START, JSONObject())
        }

        // Review is assumed unless need_review is the string "false"; see isNeedReview.
        val needReview = isNeedReview(map)
        val filePath = map[KEY_FILE_PATH]
        // A file path is always required. The image token is required only when review is on.
        if (filePath.isNullOrEmpty() || (needReview && map[KEY_IMAGE_TOKEN].isNullOrEmpty())) {
            callback.onUploadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)), map[KEY_EXTRA])
            UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, false, 7, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
            return
        }

        // The no-review route needs a numeric app_id and non-empty server_id and role_id. For
        // example, app_id "12a" gives null from toIntOrNull and fails with code 7. This check is
        // what lets requestUploadImage use toInt and !! on these entries.
        if (!needReview && (map[KEY_APP_ID]?.toIntOrNull() == null || map[KEY_SERVER_ID].isNullOrEmpty() || map[KEY_ROLE_ID].isNullOrEmpty())) {
            callback.onUploadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_app_id_or_server_id_or_role_id)), map[KEY_EXTRA])
            UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, false, 7, context.resources.getString(R.string.gsdk_mediaupload_app_id_or_server_id_or_role_id))
            return
        }

        // An empty unique id is treated as not logged in and fails with code 8.
        if (TextUtils.isEmpty(GameSdkConfig.getUniqueId())) {
            callback.onUploadFailed(ErrorResponse(8, context.resources.getString(R.string.gsdk_mediaupload_not_login)), map[KEY_EXTRA])
            UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, false, 8, context.resources.getString(R.string.gsdk_mediaupload_not_login))
            return
        }

        // Marking the caller's map here, after all checks pass, means a failed check leaves it
        // unmarked, and a later retry tracks the start event again.
        if (map[KEY_INTERNAL_CALL].isNullOrEmpty() || !map[KEY_INTERNAL_CALL].equals("true")) {
            map[KEY_INTERNAL_CALL] = "true"
            UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, true, CODE_SUCCESS, "")
        }

        val permissions = arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        // Missing storage permission goes through the proxy with code 600. UploadResultReceiver
        // then calls uploadGameImage again with this same, now marked, map. The 0 and false
        // arguments are not read on that branch.
        if (!PermissionUtil.hasPermissions(context, *permissions)) {
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(KEY_RESULT_RECEIVER, UploadResultReceiver(context, 0, false, map, callback))
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION)
            context.startActivity(intent)
        } else {
            // Review route: upload parameters are fetched with the image token. No-review route:
            // an upload is requested with app, server and role ids.
            if (needReview) {
                acquireUploadParams(context, map, callback)
            } else {
                requestUploadImage(context, map, callback)
            }
        }
    }

    /**
     * Does picking and uploading in one call. The emulator check and the parameter checks come
     * first, then permission, then MediaAccessActivity. The chosen file path is written into the
     * map, and uploadGameImage finishes the upload.
     */
    override fun oneKeyUploadGameImage(context: Activity, sourceType: Int, needCrop: Boolean, map: MutableMap<String, String>, callback: UploadImgCallback) {
        if (mIsEmulator) {
            callback.onUploadFailed(
                    ErrorResponse(
                            100,
                            context.resources.getString(R.string.gsdk_mediaupload_media_emulator_error)
                    ),
                    map[KEY_EXTRA]
            )
            return
        }

        if (map[KEY_INTERNAL_CALL].isNullOrEmpty() || !map[KEY_INTERNAL_CALL].equals("true")) {
            UploadEventTracker.trackEvent(UPLOAD_PIC_START, JSONObject())
        }

        val needReview = isNeedReview(map)
        // Unlike uploadGameImage, no file path is needed here, because the path comes from
        // picking. The token is checked before sourceType.
        if (needReview) {
            if (map[KEY_IMAGE_TOKEN].isNullOrEmpty()) {
                callback.onUploadFailed(
                        ErrorResponse(
                                7,
                                context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
                        ),
                        map[KEY_EXTRA]
                )
                UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, false, 7, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
                return
            }
        }

        if (sourceType != MEDIA_TYPE_PHOTO_ALBUM && sourceType != MEDIA_TYPE_CAMERA) {
            callback.onUploadFailed(
                    ErrorResponse(
                            7,
                            context.resources.getString(R.string.gsdk_mediaupload_param_error)
                    ),
                    map[KEY_EXTRA]
            )
            UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, false, 7, context.resources.getString(R.string.gsdk_mediaupload_param_error))
            return
        }

        // Same role-id rule as in uploadGameImage. It has to hold now, because the later
        // uploadGameImage re-entry passes these entries to requestUploadImage.
        if (!needReview && (map[KEY_APP_ID]?.toIntOrNull() == null || map[KEY_SERVER_ID].isNullOrEmpty() || map[KEY_ROLE_ID].isNullOrEmpty())) {
            callback.onUploadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_app_id_or_server_id_or_role_id)), map[KEY_EXTRA])
            UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, false, 7, context.resources.getString(R.string.gsdk_mediaupload_app_id_or_server_id_or_role_id))
            return
        }

        if (TextUtils.isEmpty(GameSdkConfig.getUniqueId())) {
            callback.onUploadFailed(
                    ErrorResponse(
                            8,
                            context.resources.getString(R.string.gsdk_mediaupload_not_login)
                    ),
                    map[KEY_EXTRA]
            )
            UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, false, 8, context.resources.getString(R.string.gsdk_mediaupload_not_login))
            return
        }

        // After this mark, the uploadGameImage call made from the receiver skips the start event
        // and the parameter-check success event.
        if (map[KEY_INTERNAL_CALL].isNullOrEmpty() || !map[KEY_INTERNAL_CALL].equals("true")) {
            map[KEY_INTERNAL_CALL] = "true"
            UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, true, CODE_SUCCESS, "")
        }
        //申请权限
        val permissions = if (sourceType == MEDIA_TYPE_CAMERA) {
            arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CAMERA
            )
        } else {
            arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
        }

        // Code 601 sends the receiver to its one-key branch, which checks CAMERA for the camera
        // source and calls oneKeyUploadGameImage again.
        if (!PermissionUtil.hasPermissions(context, *permissions)) {
            val intent = Intent(context, ProxyPermissionActivity::class.java)
            intent.putExtra(KEY_RESULT_RECEIVER, UploadResultReceiver(context, sourceType, needCrop, map, callback))
            intent.putExtra(KEY_PERMISSIONS, permissions)
            intent.putExtra(KEY_REQUEST_CODE, REQUEST_CODE_PERMISSION_ONE_KEY)
            context.startActivity(intent)
        } else {
            //获取参数
            val intent = Intent(context, MediaAccessActivity::class.java)
            // A bad aspect value fails with code 7 and is tracked as a parameter-check failure,
            // even though the map was already marked above.
            try {
                intent.putExtra(KEY_ASPECT_X, map[KEY_ASPECT_X]?.toInt() ?: 1)
                intent.putExtra(KEY_ASPECT_Y, map[KEY_ASPECT_Y]?.toInt() ?: 1)
            } catch (e: NumberFormatException) {
                callback.onUploadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_param_error)), map[KEY_EXTRA])
                UploadEventTracker.trackStep(UPLOAD_PIC_PARAMS_CHECK, false, 7, context.resources.getString(R.string.gsdk_mediaupload_param_error))
                return
            }

            // On 602 to 604, UploadResultReceiver stores the path under file_path and calls
            // uploadGameImage.
            intent.putExtra(KEY_RESULT_RECEIVER, UploadResultReceiver(context, sourceType, needCrop, map, callback))
            intent.putExtra(KEY_SOURCE_TYPE, sourceType)
            intent.putExtra(KEY_NEED_CROP, needCrop)
            context.startActivity(intent)
        }
    }

    /**
     * A blank uuid, including one made only of whitespace, fails with code 7. Otherwise the
     * download runs asynchronously, and DownloadCallback passes extra back with the result.
     */
    fun fetchGameImage(context: Activity, uuid: String, extra: String?, callback: DownloadImgCallback) {
        if (uuid.isBlank()) {
            callback.onDownloadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)), extra)
            ErrorReporter.report(7, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty))
        } else {
            val api = retrofit.create(MediaUploadApi::class.java)
            api.fetchImage(uuid).enqueue(DownloadCallback(callback, extra, context))
        }
    }

    /**
     * A null or empty array fails with code 7. Otherwise all uuids go in one batch request, and
     * the result is handled by BatchDownloadCallback.
     */
    fun fetchGameImages(context: Activity, uuids: Array<String>?, extra: String?, callback: DownloadImagesCallback) {
        if (uuids.isNullOrEmpty()) {
            callback.onDownloadFailed(ErrorResponse(7, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty)), extra)
            ErrorReporter.report(7, context.resources.getString(R.string.gsdk_mediaupload_download_uuid_empty))
        } else {
            val api = retrofit.create(MediaUploadApi::class.java)
            api.fetchImages(ImagesDownloadRequest(uuids), true).enqueue(BatchDownloadCallback(callback, extra, context))
        }
    }

    /**
     * Reviews an already uploaded image without the upload steps. Only the image token is checked,
     * and the whole map is sent as request parameters.
     */
    fun fastRequestReview(context: Activity, map: Map<String, String>, callback: ReviewImgCallback) {
        if (map[KEY_IMAGE_TOKEN].isNullOrEmpty()) {
            callback.onReviewFailed(
                    ErrorResponse(
                            7,
                            context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error)
                    )
            )
            ErrorReporter.report(7, context.resources.getString(R.string.gsdk_mediaupload_image_path_or_token_error))
        } else {
            val boeUserId = if (mIsBoe) GameSdkConfig.getUniqueId() else null
            val api = retrofit.create(MediaUploadApi::class.java)
            // The copy gives a LinkedHashMap, which keeps the caller's iteration order, to pass as
            // the request parameters.
            val params = LinkedHashMap<String, String>().apply { putAll(map) }
            api.fastReview(boeUserId, true, params).enqueue(ReviewCallback(callback, context))
        }
    }

    /**
     * Keeps the original accessLocalImage arguments so the call can be repeated after permission
     * is granted. The main-looper Handler makes onReceiveResult run on the main thread.
     */
    private class AccessResultReceiver(
            private val activity: Activity,
            private val sourceType: Int,
            private val needCrop: Boolean,
            private val map: Map<String, String>,
            private val callback: AccessImgCallback
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // Both storage permissions must be granted. Bundle.getInt returns 0 for an absent key,
            // and PERMISSION_GRANTED is 0, so a permission not put in the bundle counts as
            // granted.
            if (resultCode == REQUEST_CODE_PERMISSION) {
                if (resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    callback.onAccessFailed(
                            ErrorResponse(
                                    13,
                                    activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                            )
                    )
                    UploadEventTracker.trackStep(UPLOAD_PIC_AUTHORIZE, false, 13, activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                    return
                }

                // CAMERA is checked only for the camera source, because the album flow never asked
                // for it.
                if (sourceType == MEDIA_TYPE_CAMERA &&
                        resultData.getInt(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    callback.onAccessFailed(
                            ErrorResponse(
                                    13,
                                    activity.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)
                            )
                    )
                    UploadEventTracker.trackStep(UPLOAD_PIC_AUTHORIZE, false, 13, activity.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error))
                    return
                }

                UploadEventTracker.trackStep(UPLOAD_PIC_AUTHORIZE, true, CODE_SUCCESS, "")
                // Repeats the call through the registered service, not through this instance. If
                // no service is registered, the call does nothing and the callback is never
                // called.
                ModuleManager.getService(IMediaUploadService::class.java)?.accessLocalImage(
                        activity,
                        sourceType,
                        needCrop,
                        map,
                        callback
                )
            } else if (resultCode == REQUEST_CODE_CROP
                    || resultCode == REQUEST_CODE_CAMERA || resultCode == REQUEST_CODE_SELECT) {
                // Handles only codes 602 to 604; any other result code is ignored. A missing path
                // means the user backed out, and it is reported as code 14.
                val filePath = resultData.getString(KEY_FILE_PATH)
                if (filePath == null) {
                    callback.onAccessFailed(
                            ErrorResponse(
                                    14,
                                    activity.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)
                            )
                    )
                    return
                }
                val file = File(filePath)
                // With inJustDecodeBounds, decodeFile only reads the dimensions into options and
                // returns no bitmap. If decoding fails, outWidth and outHeight stay -1.
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeFile(filePath, options)
                val uri = Uri.fromFile(file)
                val imageHash = FileUtil.getImageHash(activity, uri)
                val format = MimeTypeMap.getFileExtensionFromUrl(uri.toString())
                // length() gives 0 if the file no longer exists.
                val size = file.length()
                callback.onAccessSuccess(AccessImageResult(CODE_SUCCESS, "", filePath, options.outWidth, options.outHeight, imageHash, format, size))
            }
        }
    }

    /**
     * Has three branches: code 600 repeats uploadGameImage, code 601 repeats
     * oneKeyUploadGameImage, and 602 to 604 put the picked path into the shared mutable map before
     * uploadGameImage runs.
     */
    private class UploadResultReceiver(
            private val activity: Activity,
            private val sourceType: Int,
            private val needCrop: Boolean,
            private val map: MutableMap<String, String>,
            private val callback: UploadImgCallback
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle) {
            // A plain upload reads an existing file, so only the storage permissions are checked
            // here, never CAMERA.
            if (resultCode == REQUEST_CODE_PERMISSION) {
                if (resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    callback.onUploadFailed(
                            ErrorResponse(
                                    13,
                                    activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                            ),
                            map[KEY_EXTRA]
                    )
                    UploadEventTracker.trackStep(UPLOAD_PIC_AUTHORIZE, false, 13, activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                    return
                }

                UploadEventTracker.trackStep(UPLOAD_PIC_AUTHORIZE, true, CODE_SUCCESS, "")
                val service = ModuleManager.getService(IMediaUploadService::class.java)!!
                service.uploadGameImage(activity, map, callback)
            } else if (resultCode == REQUEST_CODE_PERMISSION_ONE_KEY) {
                if (resultData.getInt(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                        resultData.getInt(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    callback.onUploadFailed(
                            ErrorResponse(
                                    13,
                                    activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error)
                            ),
                            map[KEY_EXTRA]
                    )
                    UploadEventTracker.trackStep(UPLOAD_PIC_AUTHORIZE, false, 13, activity.resources.getString(R.string.gsdk_mediaupload_permission_deny_error))
                    return
                }

                if (sourceType == MEDIA_TYPE_CAMERA &&
                        resultData.getInt(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    callback.onUploadFailed(
                            ErrorResponse(
                                    13,
                                    activity.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error)
                            ),
                            map[KEY_EXTRA]
                    )
                    UploadEventTracker.trackStep(UPLOAD_PIC_AUTHORIZE, false, 13, activity.resources.getString(R.string.gsdk_mediaupload_camera_permission_deny_error))
                    return
                }

                UploadEventTracker.trackStep(UPLOAD_PIC_AUTHORIZE, true, CODE_SUCCESS, "")
                val service = ModuleManager.getService(IMediaUploadService::class.java)!!
                service.oneKeyUploadGameImage(activity, sourceType, needCrop, map, callback)
            } else if (resultCode == REQUEST_CODE_CROP || resultCode == REQUEST_CODE_CAMERA || resultCode == REQUEST_CODE_SELECT) {
                // A null path is a cancelled pick. Unlike the permission failures, it is reported
                // through ErrorReporter rather than as a tracked step.
                val filePath = resultData.getString(KEY_FILE_PATH)
                if (filePath == null) {
                    callback.onUploadFailed(
                            ErrorResponse(
                                    14,
                                    activity.resources.getString(R.string.gsdk_mediaupload_media_access_cancel)
                            ),
                            map[KEY_EXTRA]
                    )
                    ErrorReporter.report(14, activity.resources.getString(R.string.gsdk_mediaupload_media_access_cancel))
                    return
                }

                // Writes into the caller's map. The map already has internal_call "true" from
                // oneKeyUploadGameImage, so uploadGameImage does not track a new start.
                map[KEY_FILE_PATH] = filePath
                val service = ModuleManager.getService(IMediaUploadService::class.java)!!
                service.uploadGameImage(activity, map, callback)
            }
        }
    }

    /**
     * Review route. The upload parameters are looked up by image token, which uploadGameImage has
     * already checked to be non-empty. A null result, a non-success HTTP status, a non-zero body
     * code or missing data all fail with code 3. The tracked code is the HTTP code when a result
     * exists.
     */
    private fun acquireUploadParams(activity: Activity, map: Map<String, String>, callback: UploadImgCallback) {
        val api = retrofit.create(MediaUploadApi::class.java)
        api.getUploadParams(map[KEY_IMAGE_TOKEN] ?: "").enqueue(object : ResponseCallback<Response<UploadParams>> {
            override fun onResponse(call: Call<Response<UploadParams>>?, result: NetResponse<Response<UploadParams>>?) {
                if (result == null || !result.isSuccessful() || result.body().code != CODE_SUCCESS || result.body().data == null) {
                    callback.onUploadFailed(ErrorResponse(3, activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)), map[KEY_EXTRA])
                    UploadEventTracker.trackStep(UPLOAD_PIC_GET_UPLOAD_PARAMS, false, result?.code() ?: 3, result?.body()?.message ?: activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error))
                } else {
                    UploadEventTracker.trackStep(UPLOAD_PIC_GET_UPLOAD_PARAMS, true, CODE_SUCCESS, "")
                    checkThenUploadVCloud(result.body().data!!, map[KEY_FILE_PATH] ?: "", callback, map, activity)
                }
            }

            // Transport failure before any response: client code 1.
            override fun onFailure(call: Call<Response<UploadParams>>?, t: Throwable) {
                callback.onUploadFailed(ErrorResponse(1, activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error)), map[KEY_EXTRA])
                UploadEventTracker.trackStep(UPLOAD_PIC_GET_UPLOAD_PARAMS, false, 1, activity.resources.getString(R.string.gsdk_mediaupload_fetch_upload_params_error))
            }
        })
    }

    /**
     * No-review route. The server is asked for upload parameters for an app, server and role. The
     * !! and toInt rely on the checks in uploadGameImage. A body code of -11004 becomes client
     * error 16, and any other failure becomes 15.
     */
    private fun requestUploadImage(activity: Activity, map: Map<String, String>, callback: UploadImgCallback) {
        val api = retrofit.create(MediaUploadApi::class.java)
        api.requestUpload(true, AppRoleRequest(map[KEY_APP_ID]!!.toInt(), map[KEY_SERVER_ID]!!, map[KEY_ROLE_ID]!!)).enqueue(object : ResponseCallback<Response<UploadParams>> {
            override fun onResponse(call: Call<Response<UploadParams>>?, result: NetResponse<Response<UploadParams>>?) {
                if (result == null || !result.isSuccessful() || result.body().code != CODE_SUCCESS || result.body().data == null) {
                    if (result?.body()?.code == CODE_LIMIT_ERROR) {
                        callback.onUploadFailed(ErrorResponse(16, activity.resources.getString(R.string.gsdk_mediaupload_media_exceed_quantity_limit)), map[KEY_EXTRA])
                        ErrorReporter.report(16, activity.resources.getString(R.string.gsdk_mediaupload_media_exceed_quantity_limit))
                    } else {
                        callback.onUploadFailed(ErrorResponse(15, activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)), map[KEY_EXTRA])
                        ErrorReporter.report(result?.code() ?: 15, result?.body()?.message ?: activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail))
                    }
                } else {
                    // The file path defaults to "", which fails the existence check below with
                    // code 9.
                    checkThenUploadVCloud(result.body().data!!, map[KEY_FILE_PATH] ?: "", callback, map, activity)
                }
            }

            override fun onFailure(call: Call<Response<UploadParams>>?, t: Throwable) {
                callback.onUploadFailed(ErrorResponse(1, activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail)), map[KEY_EXTRA])
                ErrorReporter.report(1, activity.resources.getString(R.string.gsdk_mediaupload_media_request_upload_fail))
            }
        })
    }

    /**
     * Runs the local checks in a fixed order, each with its own client code: missing file 9,
     * unknown extension 10, ratio too large 11, file too large 2. Only after all four pass does
     * the upload start.
     */
    private fun checkThenUploadVCloud(uploadParams: UploadParams, imagePath: String, callback: UploadImgCallback, map: Map<String, String>, activity: Activity) {
        //判断图片是否存在
        if (!FileUtil.isFileExist(imagePath)) {
            callback.onUploadFailed(ErrorResponse(9, activity.resources.getString(R.string.gsdk_mediaupload_image_not_exist)), map[KEY_EXTRA])
            UploadEventTracker.trackStep(UPLOAD_PIC_CHECK_PIC, false, 9, activity.resources.getString(R.string.gsdk_mediaupload_image_not_exist))
            return
        }
        //初步判断图片格式
        if (FileUtil.getImageFileExt(imagePath).isEmpty()) {
            callback.onUploadFailed(ErrorResponse(10, activity.resources.getString(R.string.gsdk_mediaupload_image_format_error)), map[KEY_EXTRA])
            UploadEventTracker.trackStep(UPLOAD_PIC_CHECK_PIC, false, 10, activity.resources.getString(R.string.gsdk_mediaupload_image_format_error))
            return
        }
        //判断图片宽高比
        var imageMaxRatio: Double? = uploadParams.ratioLimit()?.split(":")?.map { it.toDouble() }?.let {
            if (it.size == 2) {
                it[0] / it[1]
            } else {
                null
            }
        }
        if (imageMaxRatio == null) {
            imageMaxRatio = if (isNeedReview(map)) {
                IMAGE_MAX_RATIO_UPLOAD
            } else {
                IMAGE_MAX_RATIO_UPLOAD_NO_REVIEW
            }
        }
        // Only a ratio strictly above the limit fails. For example, with limit 1.8 an image at
        // ratio 1.8 passes and one at 2.0 fails.
        if (FileUtil.getImageRatio(imagePath) > imageMaxRatio) {
            callback.onUploadFailed(ErrorResponse(11, activity.resources.getString(R.string.gsdk_mediaupload_image_ratio_error)), map[KEY_EXTRA])
            UploadEventTracker.trackStep(UPLOAD_PIC_CHECK_PIC, false, 11, activity.resources.getString(R.string.gsdk_mediaupload_image_ratio_error))
            return
        }
        //判断图片大小
        if (FileUtil.getFileSize(File(imagePath)) > uploadParams.maxSize()) {
            // Reached when the file size is strictly greater than uploadParams.maxSize(); a file
            // exactly at the limit passes.
            callback.onUploadFailed(ErrorResponse(2, activity.resources.getString(R.string.gsdk_mediaupload_image_size_error)), map[KEY_EXTRA])
            UploadEventTracker.trackStep(UPLOAD_PIC_CHECK_PIC, false, 2, activity.resources.getString(R.string.gsdk_mediaupload_image_size_error))
            return
        }
        UploadEventTracker.trackStep(UPLOAD_PIC_CHECK_PIC, true, CODE_SUCCESS, "")
        //上传
        VCloudUploader.upload(
                uploadParams,
                imagePath,
                object : VCloudUploadListener {
                    // Each progress value from the uploader is passed on unchanged, together with
                    // the caller's extra.
                    override fun onProgress(progress: Long) {
                        callback.onUploading(progress, map[KEY_EXTRA])
                    }

                    // After upload, the review route hands over to requestReview, which reports
                    // the final result. The no-review route reports success at once, with a CDN
                    // URL built from the upload parameters and the returned image URI.
                    override fun onSuccess(imageInfo: VCloudImageInfo) {
                        UploadEventTracker.trackStep(UPLOAD_PIC_UPLOAD_VIDEO_CLOUD, true, CODE_SUCCESS, "")
                        if (isNeedReview(map)) {
                            requestReview(activity, callback, map, imageInfo)
                        } else {
                            //返回图片信息
                            val vcloudCdnUrl = generateVcloudCdnUrl(uploadParams.cdnHost(), imageInfo.imageUri(), uploadParams.urlTemplate())
                            callback.onUploadSuccess(UploadImageResult(CODE_SUCCESS, "", true, map[KEY_FILE_PATH], vcloudCdnUrl, imageInfo.imageUri()), map[KEY_EXTRA])
                            StatsReporter.reportStatus("gsdk_mediaupload_status_all", 0)
                        }
                    }

                    // The caller always gets client code 4. The tracked step keeps the uploader's
                    // own code and message.
                    override fun onFailed(errorCode: Int, errorMsg: String?) {
                        Timber.tag(TAG).i("upload image ($imagePath) to vcloud fail")
                        callback.onUploadFailed(ErrorResponse(4, activity.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error)), map[KEY_EXTRA])
                        UploadEventTracker.trackStep(UPLOAD_PIC_UPLOAD_VIDEO_CLOUD, false, errorCode, errorMsg ?: activity.resources.getString(R.string.gsdk_mediaupload_upload_vcloud_error))
                    }
                }
        )
    }

    /**
     * Asks the server to review the uploaded image by token and image URI. The !! on the token
     * relies on the review route having checked it. The security policy defaults to "". A failure
     * passes on the server body code when there is one, and otherwise 5.
     */
    private fun requestReview(activity: Activity, callback: UploadImgCallback, map: Map<String, String>, imageInfo: VCloudImageInfo) {
        val boeUserId = if (mIsBoe) GameSdkConfig.getUniqueId() else null
        val api = retrofit.create(MediaUploadApi::class.java)
        val securityPolicy = map[KEY_SECURITY_POLICY] ?: ""
        api.review(boeUserId, true, ReviewRequest(map[KEY_IMAGE_TOKEN]!!, ReviewConfig(true, imageInfo.imageUri() ?: ""), "", securityPolicy)).enqueue(object : ResponseCallback<Response<ReviewResultData>> {
            override fun onResponse(call: Call<Response<ReviewResultData>>?, result: NetResponse<Response<ReviewResultData>>?) {
                if (result == null || !result.isSuccessful() || result.body().code != CODE_SUCCESS) {
                    callback.onUploadFailed(ErrorResponse(result?.body()?.code ?: 5, activity.resources.getString(R.string.gsdk_mediaupload_review_error)), map[KEY_EXTRA])
                    UploadEventTracker.trackStep(UPLOAD_PIC_SECURITY_CHECK, false, result?.body()?.code ?: 5, result?.body()?.message ?: activity.resources.getString(R.string.gsdk_mediaupload_review_error))
                } else {
                    // Passed only when isPassed() is exactly true. Null data or a null flag count
                    // as not passed.
                    val reviewSuccess = result.body().data?.isPassed() == true
                    // A reply that did not pass still goes to onUploadSuccess. The pass flag in
                    // the result tells the two apart, and the file path is "" when the image did
                    // not pass.
                    callback.onUploadSuccess(UploadImageResult(result.body().code, result.body().message, result.body().data?.isPassed(), if (reviewSuccess) map[KEY_FILE_PATH] else "", "", ""), map[KEY_EXTRA])
                    StatsReporter.reportStatus("gsdk_mediaupload_status_all", 0)
                    UploadEventTracker.trackStep(UPLOAD_PIC_SECURITY_CHECK, reviewSuccess, result.body().code, result.body().message ?: "")
                }
            }

            override fun onFailure(call: Call<Response<ReviewResultData>>?, t: Throwable) {
                callback.onUploadFailed(ErrorResponse(1, activity.resources.getString(R.string.gsdk_mediaupload_review_error)), map[KEY_EXTRA])
                UploadEventTracker.trackStep(UPLOAD_PIC_SECURITY_CHECK, false, 1, activity.resources.getString(R.string.gsdk_mediaupload_review_error))
            }
        })
    }

    /**
     * Review is on unless the value equals "false", ignoring case. For example: absent gives true,
     * "FALSE" gives false, "no" gives true, and "" gives true.
     */
    private fun isNeedReview(map: Map<String, String>): Boolean {
        return if (map[KEY_NEED_REVIEW] == null) {
            true
        } else {
            !map[KEY_NEED_REVIEW].equals("false", ignoreCase = true)
        }
    }

    private fun generateVcloudCdnUrl(host: String, uri: String?, template: String): String {
        return "https://$host/$uri$template"
    }

    /**
     * Starts the asynchronous emulator check that sets mIsEmulator. The React Native bridge is
     * registered only in the main process. If ISecureService is absent, mIsEmulator stays false.
     */
    fun onInit(app: Context?, sdkConfig: SdkConfig?) {
        ModuleManager.getService(ISecureService::class.java)?.isEmulatorBackUp(EmulatorCallback())
        if (ProcessUtils.isInMainProcess(app)) {
            ModuleManager.getService(IRNService::class.java)?.registerRNAPI(MediaUploadBridge())
        }
    }

    /**
     * Result handler for fastRequestReview. Any failed reply is reported to the caller as code 5,
     * whatever the body code was; the body code or HTTP code goes only to ErrorReporter.
     */
    private class ReviewCallback(
            private val callback: ReviewImgCallback,
            private val activity: Activity
    ) : ResponseCallback<Response<ReviewResultData>> {
        override fun onResponse(call: Call<Response<ReviewResultData>>?, result: NetResponse<Response<ReviewResultData>>?) {
            if (result == null || !result.isSuccessful() || result.body().code != CODE_SUCCESS) {
                callback.onReviewFailed(
                        ErrorResponse(
                                5,
                                activity.resources.getString(R.string.gsdk_mediaupload_review_error)
                        )
                )
                ErrorReporter.report(result?.code() ?: 5, result?.body()?.message ?: activity.resources.getString(R.string.gsdk_mediaupload_review_error))
            } else {
                // The pass flag is passed as is, so it may be null when the reply has no data.
                callback.onReviewSuccess(ReviewImageResult(result.body().data?.isPassed()))
                StatsReporter.reportStatus("gsdk_mediaupload_status_all", 0)
            }
        }

        override fun onFailure(call: Call<Response<ReviewResultData>>?, t: Throwable) {
            callback.onReviewFailed(
                    ErrorResponse(
                            1,
                            activity.resources.getString(R.string.gsdk_mediaupload_review_error)
                    )
            )
            ErrorReporter.report(1, activity.resources.getString(R.string.gsdk_mediaupload_review_error))
        }
    }

    /**
     * Single-image download result. Missing data on a successful reply becomes
     * DownLoadImageResult(null) rather than null.
     */
    private class DownloadCallback(
            private val callback: DownloadImgCallback,
            private val extra: String?,
            private val activity: Activity
    ) : ResponseCallback<Response<DownLoadImageResult>> {
        override fun onResponse(call: Call<Response<DownLoadImageResult>>?, result: NetResponse<Response<DownLoadImageResult>>?) {
            if (result == null || !result.isSuccessful() || result.body().code != CODE_SUCCESS) {
                callback.onDownloadFailed(ErrorResponse(6, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)), extra)
                ErrorReporter.report(result?.code() ?: 6, result?.body()?.message ?: activity.resources.getString(R.string.gsdk_mediaupload_download_image_error))
            } else {
                // The caller always gets a non-null result object on success.
                callback.onDownloadSuccess(result.body().data ?: DownLoadImageResult(null), extra)
            }
        }

        override fun onFailure(call: Call<Response<DownLoadImageResult>>?, t: Throwable) {
            callback.onDownloadFailed(ErrorResponse(1, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)), extra)
            ErrorReporter.report(1, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error))
        }
    }

    /**
     * Batch download result. On success the data map is passed as is, so it may be null.
     */
    private class BatchDownloadCallback(
            private val callback: DownloadImagesCallback,
            private val extra: String?,
            private val activity: Activity
    ) : ResponseCallback<Response<Map<String, String>>> {
        override fun onResponse(call: Call<Response<Map<String, String>>>?, result: NetResponse<Response<Map<String, String>>>?) {
            if (result == null || !result.isSuccessful() || result.body().code != CODE_SUCCESS) {
                callback.onDownloadFailed(ErrorResponse(6, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)), extra)
                ErrorReporter.report(result?.code() ?: 6, result?.body()?.message ?: activity.resources.getString(R.string.gsdk_mediaupload_download_image_error))
            } else {
                callback.onDownloadSuccess(result.body().data, extra)
            }
        }

        override fun onFailure(call: Call<Response<Map<String, String>>>?, t: Throwable) {
            callback.onDownloadFailed(ErrorResponse(1, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error)), extra)
            ErrorReporter.report(1, activity.resources.getString(R.string.gsdk_mediaupload_download_image_error))
        }
    }

    /**
     * Writes the answer from the secure service into the companion flag that accessLocalImage and
     * oneKeyUploadGameImage read.
     */
    private class EmulatorCallback : ISecureEmulatorCallback {
        override fun OnSuccess(isEmulator: Boolean, msg: String?) {
            mIsEmulator = isEmulator
        }

        /**
         * A failed check leaves mIsEmulator at its current value, which is false unless an earlier
         * check set it.
         */
        override fun OnFailed(errorCode: Int, errorMsg: String?) {
        }

    }

}
