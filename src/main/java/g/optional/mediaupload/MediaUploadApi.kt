/*
 * Declares the media-upload server's HTTP calls for Retrofit, on relative paths, with Gson mapping
 * the snake_case JSON onto the classes below. Every answer comes wrapped in Response. The
 * UploadParams from getUploadParams or requestUpload are what VCloudUploader needs to send the
 * file.
 */
package g.optional.mediaupload

import com.bytedance.retrofit2.Call
import com.bytedance.ttgame.module.mediaupload.api.DownLoadImageResult
import com.bytedance.ttgame.module.mediaupload.api.Response
import com.google.gson.annotations.SerializedName

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Query

/** The media-upload server's calls. The user id header is sent only in the BOE environment. */
interface MediaUploadApi {
    @GET("gsdk/media/upload_params")
    fun getUploadParams(@Query("image_token") imageToken: String): Call<Response<UploadParams>>

    @POST("gsdk/media/request_upload")
    fun requestUpload(@Query("common_params") commonParams: Boolean, @Body request: AppRoleRequest): Call<Response<UploadParams>>

    /**
     * A null userId leaves the header out, since Retrofit skips null header values.
     */
    @POST("gsdk/media/review")
    fun review(@Header(HEADER_USER_ID) userId: String?, @Query("common_params") commonParams: Boolean, @Body request: ReviewRequest): Call<Response<ReviewResultData>>

    @POST("gsdk/media/fast_review")
    fun fastReview(@Header(HEADER_USER_ID) userId: String?, @Query("common_params") commonParams: Boolean, @Body params: Map<String, String>): Call<Response<ReviewResultData>>

    @GET("gsdk/media/image")
    fun fetchImage(@Query("uuid") uuid: String): Call<Response<DownLoadImageResult>>

    /**
     * The uuids go in the JSON body rather than the query.
     */
    @POST("gsdk/media/images")
    fun fetchImages(@Body request: ImagesDownloadRequest, @Query("common_params") commonParams: Boolean): Call<Response<Map<String, String>>>

    companion object {
        const val HEADER_USER_ID = "X-User-Id"
    }
}

class AppRoleRequest(
        @SerializedName("app_id") val appId: Int,
        @SerializedName("server_id") val serverId: String,
        @SerializedName("role_id") val roleId: String
)

class ImagesDownloadRequest(val uuids: Array<String>)

class ReviewConfig(val enabled: Boolean, @SerializedName("image_uri") val imageUri: String)

class ReviewRequest(
        @SerializedName("image_token") val imageToken: String,
        val config: ReviewConfig,
        val extra: String,
        @SerializedName("security_policy") val securityPolicy: String
)

/**
 * Gson sets passed directly, and the private field is then read through isPassed.
 */
class ReviewResultData(private val passed: Boolean) {
    fun isPassed() = passed
}

/** What the server hands out for one upload: where the image cloud takes the file, and its limits. */
class UploadParams(
        @SerializedName("upload_url") val uploadUrl: String,
        @SerializedName("upload_token") val uploadToken: String,
        @SerializedName("max_size") private val maxSize: Long,
        @SerializedName("ratio_limit") private val ratioLimit: String?,
        @SerializedName("cdn_host") private val cdnHost: String,
        @SerializedName("url_template") private val urlTemplate: String
) {
    /**
     * The limits stay private behind these functions; uploadUrl and uploadToken are plain
     * properties, which VCloudUploader reads.
     */
    fun maxSize() = maxSize

    fun ratioLimit() = ratioLimit

    fun cdnHost() = cdnHost

    fun urlTemplate() = urlTemplate
}
