/*
 * Adapts the SSDP search to DeviceDiscoverer. startSearch runs the search on the IO dispatcher and
 * wraps each device it finds as a ConnectionDevice for the callback. The socket and multicast lock
 * live in the shared UPnPResponseParser, so stopSearch can close them from outside the running
 * search.
 */
package search.types.upnp

import android.content.Context
import com.example.remote.adapters.smart.model.ConnectionDevice
import com.example.remote.adapters.smart.search.DeviceDiscoverer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class UPnPDiscoverer : DeviceDiscoverer() {
    private val discovery = UPnPResponseParser()
    override fun getTimeout(): Long = 5500

    override suspend fun startSearch(context: Context) {
        val onDeviceFound: (device: UPnPDevice) -> Unit = { device ->
            callback?.let { it(ConnectionDevice(device.friendlyName, device.ip)) }
        }
        withContext(Dispatchers.IO) {
            UPnPDiscoveryCoroutine(discovery, context, onDeviceFound).run(this)
        }
    }

    override fun stopSearch() {
        discovery.multicastLock?.release()
        discovery.socket?.close()
    }
}
