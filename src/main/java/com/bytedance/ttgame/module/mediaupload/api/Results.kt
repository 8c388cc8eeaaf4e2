/*
 * Plain data passed between the server, the service and the listeners. Response wraps every server
 * answer, and the result classes are what listeners receive.
 */
package com.bytedance.ttgame.module.mediaupload.api

/** The envelope of every answer of the media-upload server. */
class Response<T>(val code: Int, val message: String?, val data: T?)

data class ErrorResponse(val code: Int, val message: String)

data class AccessImageResult(
        val code: Int,
        val message: String,
        val filePath: String,
        val width: Int,
        val height: Int,
        val imageHash: String,
        val format: String,
        val size: Long
)

/**
 * Every field but code may be null, so readers must handle an upload with no review verdict or no
 * CDN URL.
 */
data class UploadImageResult(
        val code: Int,
        val message: String?,
        val passed: Boolean?,
        val filePath: String?,
        val cdnUrl: String?,
        val imageUri: String?
)

data class DownLoadImageResult(val url: String?)

data class ReviewImageResult(val passed: Boolean?)
