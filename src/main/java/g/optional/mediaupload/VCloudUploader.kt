/*
 * Sends an image file to the URL in UploadParams with a raw POST, then reads the image uri from
 * the JSON answer. The work runs on a new thread. Every listener call is posted back to the main
 * looper, so listeners run on the main thread in the order posted. Under Robolectric the caller
 * must pump the main looper to receive them, as MediaUploadHost.await does.
 */
package g.optional.mediaupload

import android.os.Handler
import android.os.Looper

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

interface VCloudUploadListener {
    fun onProgress(progress: Long)

    fun onSuccess(imageInfo: VCloudImageInfo)

    fun onFailed(errorCode: Int, errorMsg: String?)
}

class VCloudImageInfo(private val uri: String?) {
    fun imageUri() = uri
}

/** Sends a file to the image cloud that the upload params name, off the main thread. */
object VCloudUploader {
    fun upload(params: UploadParams, path: String, listener: VCloudUploadListener) {
        val mainThread = Handler(Looper.getMainLooper())
        // A fresh thread per upload; nothing limits how many run at once.
        Thread {
            try {
                val file = File(path)
                val total = file.length()
                val connection = URL(params.uploadUrl).openConnection() as HttpURLConnection
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Authorization", params.uploadToken)
                // The length is fixed up front, so the body streams without buffering and has to
                // match the file's size.
                connection.setFixedLengthStreamingMode(total)
                connection.outputStream.use { output ->
                    file.inputStream().use { input ->
                        val buffer = ByteArray(16 * 1024)
                        var sent = 0L
                        var read = input.read(buffer)
                        while (read >= 0) {
                            output.write(buffer, 0, read)
                            sent += read
                            // The integer percent of bytes sent: a 40 KiB file in 16 KiB chunks
                            // reports 40, 80 and 100. An empty file never enters the loop, so it
                            // reports no progress and never divides by zero.
                            val progress = sent * 100 / total
                            // progress is a fresh value in each pass, so each post carries its own
                            // percent.
                            mainThread.post { listener.onProgress(progress) }
                            read = input.read(buffer)
                        }
                    }
                }
                val code = connection.responseCode
                if (code == HttpURLConnection.HTTP_OK) {
                    // A 200 answer has to be JSON holding a uri string.
                    val uri = JSONObject(connection.inputStream.bufferedReader().readText()).getString("uri")
                    mainThread.post { listener.onSuccess(VCloudImageInfo(uri)) }
                } else {
                    // Any other status fails with its status code and reason phrase.
                    val message = connection.responseMessage
                    mainThread.post { listener.onFailed(code, message) }
                }
            } catch (e: IOException) {
                // I/O failures, including a missing file, report -1 with the exception's message.
                mainThread.post { listener.onFailed(-1, e.message) }
            }
        }.start()
    }
}
