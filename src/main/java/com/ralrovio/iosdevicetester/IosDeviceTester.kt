/*
 * Connects the code to camera discovery and to the frame-streaming helper, with both calls running
 * on the IO dispatcher. findCameras calls the JNA-bound listCameras and turns the array of camera
 * structs it returns into CameraDevice values. startCamera launches the helper and suspends until
 * its socket appears.
 */
package com.ralrovio.iosdevicetester

import com.ralrovio.camera.jna.CameraLibrary
import com.ralrovio.camera.jna.camera.camera
import com.ralrovio.logger.Logger
import com.sun.jna.ptr.PointerByReference

import java.io.File
import java.nio.IntBuffer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

object IosDeviceTester {
    private val logger = Logger(IosDeviceTester::class.simpleName!!)

    /**
     * Lists the cameras through the native library's listCameras. Answers null when the library
     * can't be loaded or the call fails (a non-zero result).
     */
    suspend fun findCameras(): List<CameraDevice>? = withContext(Dispatchers.IO) {
        runCatching {
            val listPbr = PointerByReference()
            // A one-int buffer that the native call fills with the number of structs in the list.
            val countBuffer = IntBuffer.allocate(1)
            // runCatching turns this failure, or a library that fails to load, into a logged null
            // result.
            check(CameraLibrary.INSTANCE.listCameras(listPbr, countBuffer) == 0) { "listCameras failed" }
            val count = countBuffer.get(0)
            // With no cameras the returned pointer is never read.
            if (count == 0)
                return@runCatching emptyList()
            // toArray takes this first struct as it is, so it is read before the others.
            val first = camera(listPbr.value).apply { read() }
            first.toArray(count).map {
                it as camera
                // The index becomes the id, so index 1 gives "1". The name is read as a C string
                // from offset 0.
                CameraDevice(id = it.index.toString(), name = it.name.getString(0))
            }
        }.onFailure {
            logger.w("Finding Cameras Error", it)
        }.getOrNull()
    }

    /**
     * Starts the camera helper, `<helper> camera <cameraID> <output>`, whose path is the system
     * property iosdevicetester.path. The helper binds a Unix socket at [output] and writes one
     * base64 image a line to it. Returns once the socket file exists or the helper has ended.
     */
    suspend fun startCamera(cameraID: String, output: String) = withContext(Dispatchers.IO) {
        val socket = File(output)
        // Removing any existing file at the path keeps a leftover file from ending the wait below
        // too early.
        socket.delete()
        val helper = System.getProperty("iosdevicetester.path", "iosdevicetester")
        val process = ProcessBuilder(helper, "camera", cameraID, output).inheritIO().start()
        // Polls every 10 ms with no timeout, and a helper that exits without making the socket
        // also ends the wait.
        while (!socket.exists() && process.isAlive)
            delay(10)
    }
}
