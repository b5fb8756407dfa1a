/*
 * Exercises Camera's public calls. The tests expect the configured library and helper to report
 * the cameras Front and Back and to serve 160x120 frames. Two tests run their own Unix-domain
 * socket server, which writes base64 PNG lines to one client, so the preview can be tested without
 * the helper. Each test uses its own temporary directory, so socket and photo paths do not clash
 * between tests.
 */
package com.ralrovio.camera

import com.ralrovio.iosdevicetester.CameraDevice

import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.util.Base64
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

import javax.imageio.ImageIO

import kotlin.concurrent.thread

import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Runs against the stand-ins in stubs/: the build sets CAMERAS to "Front;Back" and points
 * jna.library.path and iosdevicetester.path at them.
 */
class CameraTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `listCameras gives the native library's cameras`() = runBlocking {
        // Ids follow list order as strings: index 0 is Front and 1 is Back.
        assertEquals(listOf(CameraDevice("0", "Front"), CameraDevice("1", "Back")), Camera.listCameras())
    }

    @Test
    fun `openCamera replaces a stale socket file, the preview gives the helper's frames and savePhoto writes one`() =
        runBlocking {
            // Writing text first means openCamera must cope with an ordinary file already at the
            // socket path.
            val output = File(dir, "camera.sock").apply { writeText("stale") }
            Camera.openCamera("1", "Back", output.path)
            // take(2) cancels the preview after the second frame.
            val frames = Camera.startPreview(output.path).take(2).toList()
            assertEquals(listOf(160 to 120, 160 to 120), frames.map { it!!.width to it.height })

            // The photos folder does not exist yet, so savePhoto is expected to create it.
            val photo = File(dir, "photos/photo.png")
            Camera.savePhoto(photo.path)
            Camera.closeCamera()
            // The saved photo is expected to match the 160x120 preview size.
            assertEquals(160 to 120, ImageIO.read(photo).let { it.width to it.height })
        }

    @Test
    fun `initialize refuses this operating system`() {
        assertThrows(UnsupportedOperationException::class.java) { Camera.initialize(dir) }
    }

    @Test
    fun `startPreview on a socket that nobody serves completes with no frame`() = runBlocking {
        // Nothing listens at this path, so the preview is expected to end empty rather than throw.
        assertEquals(emptyList<Any>(), Camera.startPreview(File(dir, "none.sock").path).toList())
    }

    @Test
    fun `a line that isn't an image is skipped and the next one still arrives`() = runBlocking {
        val socket = File(dir, "served.sock")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        server.bind(UnixDomainSocketAddress.of(socket.toPath()))
        // The first line does not decode to an image and the second is a 4x3 PNG, so only one
        // frame is expected.
        val lines = "not an image\n" + pngLine()
        // The server accepts one client, writes both lines and closes, which ends the stream so
        // that toList returns.
        thread {
            server.use { it.accept().use { client -> client.write(ByteBuffer.wrap(lines.toByteArray())) } }
        }
        val frames = Camera.startPreview(socket.path).toList()
        assertEquals(listOf(4 to 3), frames.map { it!!.width to it.height })
    }

    @Test
    fun `a preview that stops early closes its connection`() = runBlocking {
        val socket = File(dir, "early.sock")
        val server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        server.bind(UnixDomainSocketAddress.of(socket.toPath()))
        // Writes two frames, then blocks on a read until the client closes its side, where -1
        // means end of stream.
        val closedByClient = CompletableFuture.supplyAsync {
            server.use {
                it.accept().use { client ->
                    client.write(ByteBuffer.wrap(pngLine().repeat(2).toByteArray()))
                    client.read(ByteBuffer.allocate(1)) == -1
                }
            }
        }
        // Only one of the two frames is taken, so the flow stops while the connection still holds
        // data.
        assertEquals(1, Camera.startPreview(socket.path).take(1).toList().size)
        // The 10-second bound stops the test from hanging if the connection is never closed.
        assertTrue(closedByClient.get(10, TimeUnit.SECONDS))
    }

    /** One line holding the base64 of a 4x3 PNG. */
    private fun pngLine(): String {
        val png = ByteArrayOutputStream().also {
            ImageIO.write(BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", it)
        }
        // The trailing newline ends the line, so repeat(2) gives two separate lines.
        return Base64.getEncoder().encodeToString(png.toByteArray()) + "\n"
    }
}
