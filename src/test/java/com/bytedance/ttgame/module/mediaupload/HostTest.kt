/*
 * Gives every Robolectric test a fresh module host whose server is stopped after the test, and
 * makes real image files for the tests to send.
 */
package com.bytedance.ttgame.module.mediaupload

import android.graphics.Bitmap
import android.graphics.Color

import example.MediaUploadHost

import java.io.File

import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each test starts the module with its host and a server stand-in of its own. */
@RunWith(RobolectricTestRunner::class)
abstract class HostTest {
    /**
     * Made anew before each test, so no test sees another test's server or stored images.
     */
    protected lateinit var host: MediaUploadHost

    @Before
    fun startHost() {
        host = MediaUploadHost()
    }

    @After
    fun stopServer() = host.server.stop()
}

/** A solid image file of the given size, made by Android's own encoder. */
fun image(width: Int, height: Int, format: Bitmap.CompressFormat = Bitmap.CompressFormat.PNG): File {
    val file = File.createTempFile("image", if (format == Bitmap.CompressFormat.PNG) ".png" else ".jpg")
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    bitmap.eraseColor(Color.rgb(width % 256, height % 256, 90))
    // Closing the stream before the file is returned flushes every byte; PNG ignores the quality
    // of 90, while JPEG uses it.
    file.outputStream().use { bitmap.compress(format, 90, it) }
    return file
}
