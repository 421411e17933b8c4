package app.sky.adapter

import org.robolectric.RuntimeEnvironment
import com.example.remote.adapters.smart.model.ConnectionDevice
import com.osfunapps.remoteforskyindia.idleUntil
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

    @Test
    fun aBoxThatNeverAnswersEndsInTheTimeout() {
        // Takes the connection into its backlog and never answers.
        ServerSocket(49160, 1, InetAddress.getLoopbackAddress()).use {
            val adapter = SkyAdapter(Region.TATA)
            thread(isDaemon = true) {
                runBlocking {
                    adapter.startConnectSequence(RuntimeEnvironment.getApplication(), ConnectionDevice("box", "127.0.0.1")) { _, _ -> }
                }
            }
            idleUntil(advanceMs = 1_000) { adapter.status.value is ConnectStatus.Aborted }
            assertEquals(ConnectStatus.Aborted(ConnectFailReason.TIMEOUT), adapter.status.value)
        }
    }

    @Test
    fun namesSharingACodeSendTheSameMessagesAndUnknownNamesSendNothing() {
        val adapter = SkyAdapter(Region.TATA)
        val sent = ByteArrayOutputStream()
        adapter.connector.connection.socket = object : Socket() {
            override fun isConnected() = true
        }
        adapter.connector.connection.output = DataOutputStream(sent)
        fun bytesOf(key: String): ByteArray {
            sent.reset()
            // Keys within the same millisecond are refused.
            Thread.sleep(2)
            runBlocking { adapter.connector.sendKey(key) }
            return sent.toByteArray()
        }

        val back = bytesOf("back")
        assertArrayEquals(byteArrayOf(4, 1, 0, 0, 0, 0, 0xe0.toByte(), 2, 4, 0, 0, 0, 0, 0, 0xe0.toByte(), 2), back)
        assertArrayEquals(back, bytesOf("exit"))
        assertArrayEquals(bytesOf("search"), bytesOf("organiser"))
        assertArrayEquals(bytesOf("home"), bytesOf("tv_guide"))
        assertArrayEquals(bytesOf("record"), bytesOf("R"))
        assertEquals(0, bytesOf("r").size)
        idleUntil { true }
        assertEquals(ConnectStatus.Idle, adapter.status.value)
    }
}
