/*
 * Walks every integer from start to end inclusive, treats each one as an IPv4 address and tries a
 * TCP connection to it with a 140 ms timeout. The scope is checked before each attempt, so
 * cancelling the coroutine stops the scan between addresses. Each socket is closed whatever the
 * attempt's outcome.
 */
package search.types.lanscan.inner

import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class PortScanCoroutine(val scope: CoroutineScope, private val start: Int, private val end: Int) {
    fun run() {
        var host = start

        if (start <= end) {
            while (true) {
                val socket = Socket()
                try {
                    socket.tcpNoDelay = true
                    // toByteArray keeps only the bytes it needs. A value below 2^24 therefore
                    // gives fewer than four bytes, getByAddress throws, and the empty catch skips
                    // it. 0xC0A80001, which is negative as an Int, still gives C0 A8 00 01.
                    val bigInt = BigInteger.valueOf(host.toLong())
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

                // Breaking before the increment keeps the loop from overflowing when end is
                // Int.MAX_VALUE.
                if (host == end) {
                    break
                }

                ++host
            }
        }
        println("coroutine done!")
    }
}
