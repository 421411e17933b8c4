// Stand-in for the set-top box: a loopback server that runs the box's connect handshake and records the key messages it receives; it also answers SSDP searches and serves its UPnP description on loopback.
package box

import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.io.DataInputStream
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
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
 *
 * It answers each SSDP M-SEARCH that reaches 127.0.0.1:[ssdpPort] with a reply whose LOCATION is
 * its description XML (holding [friendlyName]), served over HTTP on 127.0.0.1.
 */
class BoxStandIn(val port: Int = 49160, val friendlyName: String = "Box stand-in") : Closeable {

    val received: MutableList<ByteArray> = Collections.synchronizedList(ArrayList())
    private val server = ServerSocket()
    private val ssdp = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val ssdpPort: Int get() = ssdp.localPort
    private val descriptionUrl: String get() = "http://127.0.0.1:${http.address.port}/description.xml"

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
        http.createContext("/description.xml") { exchange ->
            val xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>" +
                "<deviceType>urn:schemas-upnp-org:device:Basic:1</deviceType><friendlyName>$friendlyName</friendlyName>" +
                "</device></root>"
            val body = xml.toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        http.start()
        thread(isDaemon = true, name = "box-stand-in-ssdp") {
            val buffer = ByteArray(1024)
            while (!ssdp.isClosed) {
                try {
                    val request = DatagramPacket(buffer, buffer.size)
                    ssdp.receive(request)
                    if (!String(request.data, 0, request.length).startsWith("M-SEARCH")) continue
                    val reply = ("HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=1800\r\nEXT:\r\n" +
                        "LOCATION: $descriptionUrl\r\nSERVER: Linux/5.4 UPnP/1.0 BoxStandIn/1.0\r\n" +
                        "ST: upnp:rootdevice\r\nUSN: uuid:box-stand-in::upnp:rootdevice\r\n\r\n").toByteArray()
                    ssdp.send(DatagramPacket(reply, reply.size, request.socketAddress))
                } catch (_: IOException) {
                }
            }
        }
    }

    /**
     * Loopback has no ARP, so the box writes the neighbour table a LAN sweep would leave behind:
     * /proc/net/arp's layout, with one resolved entry for 127.0.0.1.
     */
    fun arpTable(file: File): File {
        file.writeText(
            "IP address       HW type     Flags       HW address            Mask     Device\n" +
                "127.0.0.1        0x1         0x2         02:00:00:00:00:01     *        lo\n"
        )
        return file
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
        ssdp.close()
        http.stop(0)
    }
}
