/*
 * Runs each camera call once from the command line. It initializes with a resources folder and
 * only prints an UnsupportedOperationException. It opens the chosen camera on a socket in the temp
 * directory, prints three preview frame sizes, saves a photo and closes.
 */
package example

import com.ralrovio.camera.Camera

import java.io.File

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.runBlocking

/**
 * Drives every job of [Camera]: `Example [camera index] [photo path]`.
 */
fun main(args: Array<String>) = runBlocking {
    try {
        Camera.initialize(File("resources"))
    } catch (e: UnsupportedOperationException) {
        println("initialize: $e")
    }
    val cameras = Camera.listCameras().orEmpty()
    cameras.forEach { println("camera ${it.id}: ${it.name}") }
    // A non-numeric first argument throws NumberFormatException, and with no argument the first
    // listed camera is used.
    val camera = cameras[args.getOrNull(0)?.toInt() ?: 0]
    val photo = args.getOrNull(1) ?: "photo.png"
    val output = File(System.getProperty("java.io.tmpdir"), "camera-example.sock").path
    Camera.openCamera(camera.id, camera.name, output)
    Camera.startPreview(output).take(3).collect { println("frame ${it?.width}x${it?.height}") }
    Camera.savePhoto(photo)
    println("photo: $photo")
    Camera.closeCamera()
}
