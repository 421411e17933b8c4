// Stand-in for the set-top box: a loopback server that runs the box's connect handshake and records the key messages it receives.
package box

import java.io.Closeable
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.Collections
import kotlin.concurrent.thread

/**
 * Listens on 127.0.0.1:[port] and serves one connection at a time: it sends a 12-byte version
 * that must come back unchanged, a 2-byte list of security types (one type, 1) whose chosen type
 * must come back as 1 byte, a 4-byte result answered by 1 byte, then a 24-byte description of the
 * screen. After that every 8-byte message the app sends is kept in [received].
 */
class BoxStandIn(val port: Int = 49160) : Closeable {

    val received: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())
    private val server = ServerSocket()

    init {
        server.reuseAddress = true
        server.bind(InetSocketAddress(InetAddress.getLoopbackAddress(), port))
        thread(isDaemon = true, name = "box-stand-in") {
            while (!server.isClosed) {
                try {
                    server.accept().use { serve(DataInputStream(it.getInputStream()), it.getOutputStream()) }
                } catch (_: IOException) {
                }
            }
        }
    }

    private fun serve(input: DataInputStream, output: OutputStream) {
        val version = "RFB 003.008\n".toByteArray()
        send(output, version)
        if (!input.readNBytes(version.size).contentEquals(version)) return
        send(output, byteArrayOf(1, 1))
        if (input.read() != 1) return
        send(output, byteArrayOf(0, 0, 0, 0))
        input.read()
        send(output, screenDescription())
        val message = ByteArray(8)
        while (true) {
            input.readFully(message)
            received.add(message.copyOf())
        }
    }

    // Width and height 1280x720, a 16-byte pixel format, then a name of 0 bytes: 24 bytes.
    private fun screenDescription(): ByteArray {
        val bytes = ByteArray(24)
        bytes[0] = (1280 shr 8).toByte()
        bytes[1] = (1280 and 0xff).toByte()
        bytes[2] = (720 shr 8).toByte()
        bytes[3] = (720 and 0xff).toByte()
        bytes[4] = 32
        bytes[5] = 24
        return bytes
    }

    private fun send(output: OutputStream, bytes: ByteArray) {
        output.write(bytes)
        output.flush()
    }

    override fun close() {
        server.close()
    }
}
