/*
 * Sends upload events, step results, errors and statuses to Timber under the module's tag, at info
 * level except for errors. Nothing is printed unless a tree is planted, as MediaUploadExample does
 * with DebugTree.
 */
package g.optional.mediaupload

import com.bytedance.ttgame.module.mediaupload.MediaUploadService

import org.json.JSONObject

import timber.log.Timber

/** The upload steps, logged through Timber; the host plants the tree. */
object UploadEventTracker {
    /**
     * params is printed through its toString, which is its JSON text.
     */
    fun trackEvent(name: String, params: JSONObject) {
        Timber.tag(MediaUploadService.TAG).i("event %s %s", name, params)
    }

    fun trackStep(step: String, success: Boolean, code: Int, message: String) {
        Timber.tag(MediaUploadService.TAG).i("step %s success=%s code=%d %s", step, success, code, message)
    }
}

object ErrorReporter {
    fun report(code: Int, message: String) {
        Timber.tag(MediaUploadService.TAG).e("error %d %s", code, message)
    }
}

object StatsReporter {
    fun reportStatus(name: String, status: Int) {
        Timber.tag(MediaUploadService.TAG).i("status %s %d", name, status)
    }
}
