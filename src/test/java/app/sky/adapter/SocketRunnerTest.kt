/*
 * Checks SocketRunner.isBufferSizeLegal on replies of several sizes, with its output captured in
 * sent. With packetLength 12, a 14-byte reply echoes its first 12 bytes and a 3-byte reply echoes
 * one byte, and both are NOT_READY. A 24-byte reply is SUFFICIENT and writes nothing. Before
 * packetLength is set, or for a reply shorter than it, the answer is EXCEPTION and nothing is
 * written.
 */
package app.sky.adapter

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class SocketRunnerTest {

    private val sent = ByteArrayOutputStream()
    private val runner = SocketRunner().apply { output = DataOutputStream(sent) }

    @Test
    fun shortRepliesAreEchoedTwelveBytesFirstThenOneByteUntilOneOf24Bytes() = runBlocking {
        runner.packetLength = 12
        val version = ByteArray(14) { (it + 1).toByte() }
        assertEquals(ConnectReadiness.NOT_READY, runner.isBufferSizeLegal(version))
        assertArrayEquals(version.copyOf(12), sent.toByteArray())

        sent.reset()
        assertEquals(ConnectReadiness.NOT_READY, runner.isBufferSizeLegal(byteArrayOf(7, 8, 9)))
        assertArrayEquals(byteArrayOf(7), sent.toByteArray())

        sent.reset()
        assertEquals(ConnectReadiness.SUFFICIENT, runner.isBufferSizeLegal(ByteArray(24)))
        assertEquals(0, sent.size())
    }

    @Test
    fun aReplyShorterThanTheEchoOrBeforeTheSequenceStartsIsAnException() = runBlocking {
        assertEquals(ConnectReadiness.EXCEPTION, runner.isBufferSizeLegal(ByteArray(12)))
        runner.packetLength = 12
        assertEquals(ConnectReadiness.EXCEPTION, runner.isBufferSizeLegal(ByteArray(10)))
        assertEquals(0, sent.size())
    }
}
