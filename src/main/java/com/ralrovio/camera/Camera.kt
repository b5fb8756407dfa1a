/*
 * Wraps a camera behind one singleton that streams frames as a Flow of Compose bitmaps, with a
 * separate path for each platform. On Windows, frames are polled from the native library through
 * JNA. On macOS, IosDeviceTester starts the camera and frames arrive as base64 text lines on a
 * Unix socket. Each public method branches on isWindows. The preview flow keeps writing the latest
 * frame into imageData and imageBitmap, and savePhoto reads them, so a photo can only be saved
 * after a preview has produced a frame.
 */
package com.ralrovio.camera

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.graphics.toComposeImageBitmap

import com.ralrovio.camera.jna.CameraLibrary
import com.ralrovio.camera.jna.camera.frame
import com.ralrovio.environment.CpuArchitecture
import com.ralrovio.environment.Environment
import com.ralrovio.environment.OS
import com.ralrovio.iosdevicetester.CameraDevice
import com.ralrovio.iosdevicetester.IosDeviceTester
import com.ralrovio.logger.Logger
import com.sun.jna.NativeLibrary
import com.sun.jna.ptr.PointerByReference

import io.ktor.network.selector.SelectorManager
import io.ktor.network.sockets.aSocket
import io.ktor.network.sockets.UnixSocketAddress
import io.ktor.network.sockets.openReadChannel
import io.ktor.util.decodeBase64Bytes
import io.ktor.utils.io.cancel
import io.ktor.utils.io.readUTF8Line

import java.awt.image.BufferedImage
import java.io.File

import javax.imageio.ImageIO

import kotlin.coroutines.cancellation.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image

object Camera {
    private val isWindows = Environment.os == OS.WINDOWS
    private val logger = Logger(Camera::class.simpleName!!)

    /**
     * Holds the last raw base64 line read on macOS; it is written on the IO thread and read by
     * savePhotoMac on the caller's thread, so it is marked volatile.
     */
    @Volatile
    private var imageData: String? = null
    /**
     * Holds the last decoded frame on either platform; savePhotoWindows encodes it to PNG.
     */
    @Volatile
    private var imageBitmap: ImageBitmap? = null

    /**
     * The getter reads CameraLibrary.INSTANCE again on every access instead of caching it.
     */
    private val library: CameraLibrary
        get() = CameraLibrary.INSTANCE

    /**
     * Adds resourcesDir/<os>/<arch> to the JNA search path for the library named camera, for
     * example resourcesDir/windows/x86_64. Any other OS or CPU architecture throws
     * UnsupportedOperationException and adds no path.
     */
    fun initialize(resourcesDir: File) {
        val osDir = when (val os = Environment.os) {
            OS.DARWIN -> "mac"
            OS.WINDOWS -> "windows"
            else -> throw UnsupportedOperationException("'$os' isn't a supported operating system")
        }

        when (val arch = Environment.cpuArchitecture) {
            CpuArchitecture.X86_64 -> {
                val archDir = "x86_64"
                val searchDir = File(
                    /* parent = */ resourcesDir,
                    /* child = */ "$osDir/$archDir"
                )
                NativeLibrary.addSearchPath(
                    /* libraryName = */ "camera",
                    /* path = */ searchDir.absolutePath
                )
            }
            else -> throw UnsupportedOperationException("'$arch' isn't a supported cpu architecture")
        }
    }

    suspend fun listCameras(): List<CameraDevice>? = IosDeviceTester.findCameras()

    /**
     * On Windows, cameraID must parse as an Int or toInt throws NumberFormatException. Only the
     * macOS path uses output, and only the Windows path uses cameraName.
     */
    suspend fun openCamera(cameraID: String, cameraName: String, output: String) {
        if (isWindows)
            openCameraWindows(cameraID.toInt(), cameraName)
        else
            openCameraMac(cameraID, output)
    }


    /**
     * On macOS, output is the Unix socket path to read frames from; Windows ignores it.
     */
    suspend fun startPreview(output: String): Flow<ImageBitmap?> {
        return if (isWindows)
            startPreviewWindows()
        else
            startPreviewMac(output)
    }

    fun savePhoto(fileName: String) {
        if (isWindows)
            savePhotoWindows(fileName)
        else
            savePhotoMac(fileName)
    }

    fun closeCamera() {
        if (isWindows)
            closeCameraWindows()
        else
            closeCameraMac()
    }


    /////////////////////////////////////////////////////////// MAC ///////////////////////////////////////////////////////////
    private suspend fun openCameraMac(cameraID: String, output: String) {
        IosDeviceTester.startCamera(cameraID, output)
    }

    /**
     * The flow is cold, so each collection opens its own socket connection. Every line read is
     * treated as one base64-encoded image, and a null line (end of stream) leaves the loop.
     */
    private suspend fun startPreviewMac(output: String): Flow<ImageBitmap?> =
        flow {
            logger.d("Starting Preview")
            val selectorManager = SelectorManager()
            try {
                with(output) {
                    aSocket(selectorManager).tcp().connect(UnixSocketAddress(this)).use { connection ->
                        connection.openReadChannel().let { input ->
                            while (!input.isClosedForRead) {
                                // imageData is stored before decoding, so savePhotoMac writes the
                                // latest line even when that line failed to decode.
                                imageData = input.readUTF8Line() ?: break
                                // A frame that fails to decode is logged and skipped; reading
                                // continues with the next line. A cancelled collector ends it.
                                kotlin.runCatching {
                                    imageBitmap = imageData?.decodeBase64Bytes()?.let {
                                        Image.makeFromEncoded(it)
                                    }?.toComposeImageBitmap()
                                    emit(imageBitmap)
                                }.onFailure {
                                    if (it is CancellationException) throw it
                                    logger.w("Image Error", it)
                                }
                            }
                            // Runs once the loop has exited, cancelling the read channel and
                            // closing the connection on the IO dispatcher.
                            withContext(Dispatchers.IO) {
                                input.cancel()
                                connection.close()
                            }
                        }
                    }
                }
            } catch (t: Throwable) {
                // Failures while connecting or reading are logged here and are not passed to the
                // collector.
                logger.w("Starting Preview Error", t)
            } finally {
                // Runs on every exit path so the selector never outlives the flow.
                selectorManager.close()
            }
        }.flowOn(Dispatchers.IO)


    /**
     * Creates any missing parent directories, then writes the decoded bytes unchanged. The file
     * therefore has whatever image format the socket sent, whatever fileName says. The early
     * return means Saved Picture is logged only on success.
     */
    private fun savePhotoMac(fileName: String) {
        try {
            File(fileName).apply {
                parentFile?.let {
                    if (!it.exists())
                        it.mkdirs()
                }
                // Before any frame imageData is null, so !! throws and the catch below logs it.
                imageData!!.decodeBase64Bytes().let {
                    writeBytes(it)
                }
            }
        } catch (t: Throwable) {
            logger.w("Error Saving Photo", t)
            return
        }
        logger.d("Saved Picture")
    }

    /**
     * Nothing is released on macOS.
     */
    private fun closeCameraMac() {}


    /////////////////////////////////////////////////////////// WINDOWS ///////////////////////////////////////////////////////////
    private suspend fun openCameraWindows(cameraIndex: Int, cameraName: String) {
        // cameraExist is null when listCameras returns null. Only true counts, so the camera is
        // silently left closed when the list is missing or the name is absent.
        val cameraExist = listCameras()?.any {
            it.name == cameraName
        }
        if (cameraExist == true)
            // The index, not the name, is what selects the camera; the name only serves as an
            // existence check.
            library.initializeCamera(cameraIndex)
    }

    private suspend fun startPreviewWindows(): Flow<ImageBitmap?> =
        flow {
            logger.d("Starting Preview")
            // A single reference is reused for every poll.
            val framePbr = PointerByReference()
            // The loop has no exit of its own; it ends only when the collecting coroutine is
            // cancelled.
            while (true) {
                try {
                    library.getFrame(framePbr)
                    // Reads one pointer from the returned array. Any non-null result leads to an
                    // emit, even when this frame was skipped, so in that case the previous
                    // imageBitmap is emitted again.
                    framePbr.value?.getPointerArray(0, 1)?.map {
                        val frameV = frame(it)
                        frameV.read()
                        val bufLength = frameV.length
                        if (bufLength > 0 && frameV.data != null) {
                            val bufData = frameV.data.getByteArray(0, bufLength)
                            if (bufData.isNotEmpty()) {
                                kotlin.runCatching {
                                    // Assumes a fixed 640x480 three-byte BGR frame, which is
                                    // 921,600 bytes. A shorter buffer makes setDataElements throw;
                                    // that is logged and the previous bitmap is kept.
                                    val outImage = BufferedImage(640, 480, BufferedImage.TYPE_3BYTE_BGR).apply {
                                        raster.setDataElements(0, 0, 640, 480, bufData)
                                    }
                                    imageBitmap = outImage.toComposeImageBitmap()
                                }.onFailure { t ->
                                    logger.w(t = t)
                                }
                            }
                        }
                    }?.let {
                        emit(imageBitmap)
                    }
                } catch (t: Throwable) {
                    logger.w(t = t)
                }
                // Waiting 10 ms between polls caps the loop at roughly 100 frames per second.
                delay(10)
            }
        }.flowOn(Dispatchers.IO)


    /**
     * Creates any missing parent directories, then encodes the last bitmap as PNG.
     */
    private fun savePhotoWindows(fileName: String) {
        try {
            File(fileName).apply {
                parentFile?.let {
                    if (!it.exists())
                        it.mkdirs()
                }
                // If no frame has arrived yet, imageBitmap is null and ImageIO.write throws
                // IllegalArgumentException, which the catch below logs.
                ImageIO.write(imageBitmap?.toAwtImage(), "png", this)
            }
        } catch (t: Throwable) {
            logger.w("Error Saving Photo", t)
            return
        }
        logger.d("Saved Picture")
    }

    private fun closeCameraWindows() {
        // Releases the camera in the native library.
        library.closeCamera()
    }


}
