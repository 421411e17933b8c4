package f.a.a.e.c.d.e.lanscan.inner

import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class PortScanCoroutine(val scope: CoroutineScope, private val start: Int, private val end: Int) {
    fun run() {
        var location = start

        if (start <= end) {
            while (true) {
                val socket = Socket()
                try {
                    socket.tcpNoDelay = true
                    val bigInt = BigInteger.valueOf(location.toLong())
                    if (!scope.isActive) {
                        return
                    }
                    // Each number in the range is tried as an address on the echo port
                    val address = InetAddress.getByAddress(bigInt.toByteArray())
                    socket.connect(InetSocketAddress(address, 7), 140)
                } catch (e: Exception) {
                } finally {
                    try {
                        socket.close()
                    } catch (e: Exception) {
                        println(e.localizedMessage)
                    }
                }

                if (location == end) {
                    break
                }

                ++location
            }
        }
        println("coroutine done!")
    }
}
