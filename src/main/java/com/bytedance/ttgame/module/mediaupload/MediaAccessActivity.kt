/*
 * Sits between the service and the system's album, camera and crop screens. onCreate starts the
 * album or the camera. onActivityResult turns the answer into a file under the app's pictures
 * folder, then either starts the crop on that file or reports back. imageFile carries the file
 * from the first result to the crop's result. finishWith tells the ResultReceiver from the intent
 * just before the activity finishes.
 */
package com.bytedance.ttgame.module.mediaupload

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.ResultReceiver
import android.provider.MediaStore
import android.webkit.MimeTypeMap

import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_ASPECT_X
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_ASPECT_Y
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_FILE_PATH
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_NEED_CROP
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_RESULT_RECEIVER
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.KEY_SOURCE_TYPE
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.MEDIA_TYPE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CAMERA
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_CROP
import com.bytedance.ttgame.module.mediaupload.MediaUploadService.Companion.REQUEST_CODE_SELECT

import java.io.File

/**
 * Opens the album or the camera, then the crop when asked, and leaves the image in a local file.
 * The receiver gets the request code of the last step with file_path, or without it when the
 * user cancelled.
 */
class MediaAccessActivity : Activity() {
    /**
     * The current image: the copied or compressed file, replaced by the crop's target before the
     * crop starts.
     */
    private var imageFile: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Any other source type opens the album.
        if (intent.getIntExtra(KEY_SOURCE_TYPE, 0) == MEDIA_TYPE_CAMERA) {
            // With no output uri the camera hands back its picture as a bitmap.
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CODE_CAMERA)
        } else {
            startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), REQUEST_CODE_SELECT)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // The album answers with a uri, the camera with a bitmap extra and the crop with neither.
        val picked = data?.data
        @Suppress("DEPRECATION")
        val shot = data?.getParcelableExtra<Bitmap>("data")
        // A cancel or an empty answer finishes with no path. That covers a cancelled crop, an
        // album result without a uri and a camera result without a bitmap; each reports its step's
        // request code with an empty Bundle.
        if (resultCode != RESULT_OK || (requestCode == REQUEST_CODE_SELECT && picked == null) || (requestCode == REQUEST_CODE_CAMERA && shot == null)) {
            finishWith(requestCode, null)
            return
        }
        if (requestCode == REQUEST_CODE_SELECT) {
            // The picked content is copied, so later steps work on a local file.
            imageFile = copyToFile(picked!!)
        } else if (requestCode == REQUEST_CODE_CAMERA) {
            val file = newImageFile("jpg")
            // The bitmap is written as JPEG at quality 95, so a camera shot always ends up as a
            // .jpg file.
            file.outputStream().use { shot!!.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            imageFile = file
        }
        // The crop's own result never starts another crop, so the chain is at most a pick or shot
        // followed by one crop.
        if (requestCode != REQUEST_CODE_CROP && intent.getBooleanExtra(KEY_NEED_CROP, false)) {
            val cropFile = newImageFile("jpg")
            val crop = Intent("com.android.camera.action.CROP")
                    .setDataAndType(Uri.fromFile(imageFile), "image/*")
                    .putExtra("crop", "true")
                    .putExtra("aspectX", intent.getIntExtra(KEY_ASPECT_X, 1))
                    .putExtra("aspectY", intent.getIntExtra(KEY_ASPECT_Y, 1))
                    .putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cropFile))
            // Points at the crop's output in advance; the crop's result carries no data, so this
            // is how its file is found afterwards.
            imageFile = cropFile
            startActivityForResult(crop, REQUEST_CODE_CROP)
            return
        }
        // The request code tells the receiver which step ended: select or camera without a crop,
        // crop with one.
        finishWith(requestCode, imageFile!!.path)
    }

    private fun copyToFile(uri: Uri): File {
        // The extension comes from the content's MIME type. When the resolver knows no type it
        // falls back to the uri's own text, so a file uri ending in .png still gives png.
        val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(contentResolver.getType(uri))
                ?: MimeTypeMap.getFileExtensionFromUrl(uri.toString())
        val file = newImageFile(ext)
        contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    /**
     * Falls back to internal files when external storage is unavailable; createTempFile makes each
     * name unique, so files never overwrite each other.
     */
    private fun newImageFile(ext: String) =
            File.createTempFile("IMG_", ".$ext", getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: filesDir)

    private fun finishWith(requestCode: Int, filePath: String?) {
        val result = Bundle()
        if (filePath != null) {
            result.putString(KEY_FILE_PATH, filePath)
        }
        // The receiver comes from the launching intent; an intent without one throws here.
        @Suppress("DEPRECATION")
        intent.getParcelableExtra<ResultReceiver>(KEY_RESULT_RECEIVER)!!.send(requestCode, result)
        finish()
    }
}
