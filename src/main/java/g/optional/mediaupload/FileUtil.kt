/*
 * Holds stateless file checks around an upload: whether a path is a file, its image extension, its
 * side ratio, its size and an MD5 of its content. Each call reads the file anew.
 */
package g.optional.mediaupload

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri

import java.io.File
import java.security.MessageDigest

object FileUtil {
    /**
     * Lower case only; getImageFileExt lowercases before the lookup.
     */
    private val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "webp", "gif", "bmp", "heic", "heif")

    /**
     * False for a directory or a missing path.
     */
    fun isFileExist(path: String) = File(path).isFile

    /** The extension when the name is of an image type, otherwise "". */
    fun getImageFileExt(path: String): String {
        // Photo.JPG gives jpg; notes.txt and a name with no dot both give the empty string.
        val ext = File(path).extension.lowercase()
        return if (ext in IMAGE_EXTENSIONS) ext else ""
    }

    /** The long side over the short side, from the decoded bounds. */
    fun getImageRatio(path: String): Double {
        val options = BitmapFactory.Options()
        // Reads only the header, so no pixels are allocated.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        val width = options.outWidth.toDouble()
        val height = options.outHeight.toDouble()
        // Orientation does not matter: 120x90 and 90x120 both give 1.333.
        return maxOf(width, height) / minOf(width, height)
    }

    fun getFileSize(file: File) = file.length()

    /** The MD5 of the content, in hex. */
    fun getImageHash(context: Context, uri: Uri): String {
        val digest = MessageDigest.getInstance("MD5")
        context.contentResolver.openInputStream(uri)!!.use { input ->
            val buffer = ByteArray(16 * 1024)
            // Reads 16 KiB at a time until read returns -1, so a large file is never held whole in
            // memory.
            var read = input.read(buffer)
            while (read >= 0) {
                digest.update(buffer, 0, read)
                read = input.read(buffer)
            }
        }
        // Two lower-case hex digits per byte, 32 characters for the 16-byte digest.
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
