/*
 * Tests the Sky adapter for the TATA region against a loopback server socket and a fake box
 * connection. connectedAdapter swaps in a socket that always reports connected and points the
 * connector's output at sent, so each key the adapter sends can be read back as bytes. bytesOf
 * clears sent, waits, runs one suspend action to completion and returns what that action wrote.
 */
package app.sky.adapter

import org.robolectric.RuntimeEnvironment
import com.example.remote.adapters.smart.model.ConnectionDevice
import com.osfunapps.remoteforskyindia.idleUntil
import com.remote.sky.adapters.smart.input.controls.touchpad.Direction
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import smart.connect.ConnectFailReason
import smart.connect.ConnectStatus

@RunWith(RobolectricTestRunner::class)
class SkyAdapterTest {
    private val sent = ByteArrayOutputStream()

    /** An adapter whose box connection writes into sent. */
    private fun connectedAdapter(): SkyAdapter {
        val adapter = SkyAdapter(Region.TATA)
        adapter.connector.connection.socket = object : Socket() {
            override fun isConnected() = true
        }
        adapter.connector.connection.output = DataOutputStream(sent)
        return adapter
    }

    private fun bytesOf(action: suspend () -> Unit): ByteArray {
        sent.reset()
        // Keys within the same millisecond are refused.
        Thread.sleep(2)
        runBlocking { action() }
        return sent.toByteArray()
    }

    @Test
    fun aBoxThatNeverAnswersEndsInTheTimeout() {
        // Takes the connection into its backlog and never answers.
        ServerSocket(49160, 1, InetAddress.getLoopbackAddress()).use {
            val adapter = SkyAdapter(Region.TATA)
            // The connect sequence runs inside runBlocking on its own daemon thread. This leaves
            // the test thread free to wait on status, and a sequence that is still running cannot
            // keep the JVM alive.
            thread(isDaemon = true) {
                runBlocking {
                    adapter.startConnectSequence(RuntimeEnvironment.getApplication(), ConnectionDevice("box", "127.0.0.1")) { _, _ -> }
                }
            }
            idleUntil(advanceMs = 1_000) { adapter.status.value is ConnectStatus.Aborted }
            // Reaching Aborted is not enough on its own: the reason must be TIMEOUT.
            assertEquals(ConnectStatus.Aborted(ConnectFailReason.TIMEOUT), adapter.status.value)
        }
    }

    @Test
    fun namesSharingACodeSendTheSameMessagesAndUnknownNamesSendNothing() {
        val adapter = connectedAdapter()
        fun key(name: String) = bytesOf { adapter.connector.sendKey(name) }

        val back = key("back")
        // The bytes that back writes are fixed exactly, and exit must produce the same ones. The
        // other pairs only need to match each other.
        assertArrayEquals(byteArrayOf(4, 1, 0, 0, 0, 0, 0xe0.toByte(), 2, 4, 0, 0, 0, 0, 0, 0xe0.toByte(), 2), back)
        assertArrayEquals(back, key("exit"))
        assertArrayEquals(key("search"), key("organiser"))
        assertArrayEquals(key("home"), key("tv_guide"))
        assertArrayEquals(key("record"), key("R"))
        // Names are matched by case: R sends what record sends, while r writes nothing and throws
        // nothing.
        assertEquals(0, key("r").size)
        idleUntil { true }
        // Sending keys over the fake connection leaves the status at Idle.
        assertEquals(ConnectStatus.Idle, adapter.status.value)
    }

    @Test
    fun swipingTheVolumeStripUpRaisesTheVolumeAndDownLowersIt() {
        val adapter = connectedAdapter()
        val context = RuntimeEnvironment.getApplication()
        // A scroll of 2 to the north on the touch pad must write exactly what vole+ writes, and a
        // scroll to the south what vole- writes.
        assertArrayEquals(bytesOf { adapter.sendCommand("vole+") }, bytesOf { adapter.onTouchPadSurfaceViewScroll(context, 2, Direction.NORTH) })
        assertArrayEquals(bytesOf { adapter.sendCommand("vole-") }, bytesOf { adapter.onTouchPadSurfaceViewScroll(context, 2, Direction.SOUTH) })
    }
}
