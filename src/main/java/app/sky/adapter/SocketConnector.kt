/*
 * Opens a new TCP connection for the shared SocketRunner and runs its handshake. The runner's old
 * socket and output are closed first. A new socket then connects within 8000 ms, and its streams
 * are stored on the runner for later writes. Replies are read on the IO dispatcher and passed to
 * isBufferSizeLegal until one is at least 24 bytes long.
 */
package app.sky.adapter

import java.io.DataOutputStream
import java.net.InetSocketAddress
import java.net.URI
import javax.net.SocketFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SocketConnector(private val runner: SocketRunner, private val host: String, private val port: Int) {

    suspend fun initConnectionSequence(): Boolean {
        return try {
            runner.apply {
                // The first short reply has its first 12 bytes echoed back, and isBufferSizeLegal
                // then drops this to 1.
                packetLength = 12

                // Close connection just to be sure
                try {
                    socket!!.close()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                try {
                    output?.close()
                } catch (_: Exception) {}

                socket = SocketFactory.getDefault().createSocket()
                val uri = URI.create("http://$host")
                socket!!.connect(InetSocketAddress(uri.host, port), 8000)
                input = socket!!.getInputStream()
                output = DataOutputStream(socket!!.getOutputStream())

                var status = ConnectReadiness.NOT_READY
                while (status != ConnectReadiness.SUFFICIENT) {
                    // A read that gets no data within 5 seconds yields null, which ends the
                    // handshake with false.
                    status = isBufferSizeLegal(withContext(Dispatchers.IO) {
                        SocketReader(this@apply).read()
                    } ?: return false)
                }
            }
            true
        } catch (e: Exception) {
            System.out.print(e.localizedMessage)
            false
        }
    }
}
