/*
 * Sends one SSDP M-SEARCH to the configured multicast group and collects replies for about a
 * second, parsing each reply into a device. The WiFi multicast lock is acquired here, but only the
 * owner's stopSearch releases it. The socket is stored on the shared parser so it can be closed
 * from there too. Each IP is reported once, through a coroutine on the main dispatcher.
 */
package search.types.upnp

import android.content.Context
import android.net.wifi.WifiManager
import com.osfunapps.remoteforskyindia.App
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class UPnPDiscoveryCoroutine(
    private val discoverer: UPnPResponseParser,
    private val context: Context,
    private val callback: (device: UPnPDevice) -> Unit
) {
    fun run(coroScope: CoroutineScope) {
        val wm = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        discoverer.multicastLock = wm.createMulticastLock("The Lock")

        val addrs: MutableList<String> = ArrayList()

        discoverer.multicastLock!!.acquire()
        discoverer.socket = null

        try {
            val group = InetAddress.getByName(App.prefs.getString("ssdp_group", "239.255.255.250"))
            val port = App.prefs.getInt("ssdp_port", 1900)
            discoverer.socket = DatagramSocket(null)

            discoverer.socket!!.reuseAddress = true
            discoverer.socket!!.broadcast = true
            // With reuseAddress set before binding, this socket can share port 1900 with other
            // listeners on the device.
            discoverer.socket!!.bind(InetSocketAddress(1900))

            // SSDP search request sent to the UPnP multicast group (settings ssdp_group, ssdp_port)
            val sendData =
                "M-SEARCH * HTTP/1.1\r\nHOST: ${group.hostAddress}:$port\r\nAccept: */*\r\nMAN: \"ssdp:discover\"\r\nST: ssdp:all\r\nMX: 3\r\n\r\n".toByteArray()
            val sendPacket = DatagramPacket(sendData, sendData.size, group, port)

            discoverer.socket!!.send(sendPacket)

            var startTime = System.currentTimeMillis()
            var currentTime = System.currentTimeMillis()
            // Because receive blocks, the elapsed time is only rechecked after a packet arrives.
            // Closing the socket from stopSearch makes receive throw a SocketException, which is
            // an IOException caught below, and that ends the search.
            while (currentTime - startTime < 1000 && coroScope.isActive) {
                val receiveData = ByteArray(1024)
                val rcvPacket = DatagramPacket(receiveData, receiveData.size)
                discoverer.socket!!.receive(rcvPacket)
                val response = String(rcvPacket.data, 0, rcvPacket.length)
                val device = UPnPResponseParser.parseDevice(discoverer, response)
                // A device that answers several times, once per service type, is reported only on
                // its first reply.
                if (device != null && !addrs.contains(device.ip)) {
                    addrs.add(device.ip)
                    // The callback is launched on the main dispatcher as a child of coroScope, so
                    // the caller's withContext does not return until it has run.
                    coroScope.launch(Dispatchers.Main) { callback(device) }
                }
                currentTime = System.currentTimeMillis()
            }
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            discoverer.socket?.close()
        }
        return
    }
}
